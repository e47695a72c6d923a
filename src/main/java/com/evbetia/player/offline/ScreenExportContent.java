/*
 * Collects the screen and playlist JSON of a screen archive and joins them into one ordered item
 * list. addScreenJson gathers playlist references, and addPlaylistJson maps playlist keys to their
 * sorted items. Both may be called in any order and any number of times. getPlaylistItems must
 * come after all of them, since it looks up each screen reference in that map.
 */
package com.evbetia.player.offline;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ScreenExportContent {
	/**
	 * Playlist references from all screens in file order, with each screen's references sorted by
	 * order key.
	 */
	final List<ScreenPlaylistData> playlistEntries = new ArrayList<>();
	/**
	 * Items per playlist key; a later playlist entry with the same key replaces the earlier list.
	 */
	final Map<String, List<PlaylistItemDTO>> playlistItems = new HashMap<>();

	/**
	 * The context is not kept.
	 */
	public ScreenExportContent(IAppContext context) {
	}

	static class ScreensExportData {
		@Expose
		List<ScreenEntry> screens;
	}

	static class ScreenEntry {
		@Expose
		List<ScreenPlaylistData> playlists;
	}

	static class ScreenPlaylistData implements IOrderedKey {
		@Expose
		Long orderKey;
		@Expose
		String playlistKey;

		@Override
		public Long getOrderKey() {
			return orderKey;
		}
	}

	static class PlaylistExportData {
		@Expose
		List<PlaylistEntry> playlists;
	}

	static class PlaylistData {
		@Expose
		String key;
	}

	static class PlaylistEntry {
		@Expose
		PlaylistData playlist;
		@Expose
		List<PlaylistItemDTO> items;
	}

	void addScreenJson(InputStream contentIn) throws IOException {
		ScreensExportData exportData = Strings.GSON.fromJson(new InputStreamReader(contentIn), ScreensExportData.class);
		if (exportData == null || exportData.screens == null)
			return;
		for (ScreenEntry screen : exportData.screens) {
			if (screen.playlists == null)
				continue;
			// Sorting happens per screen before appending, so screens keep their file order and
			// only the playlists within a screen are reordered.
			Collections.sort(screen.playlists, IOrderedKey.OrderComparator.instance);
			playlistEntries.addAll(screen.playlists);
		}
	}

	void addPlaylistJson(InputStream contentIn) throws IOException {
		PlaylistExportData exportData = Strings.GSON.fromJson(new InputStreamReader(contentIn), PlaylistExportData.class);
		// ignore
		if (exportData == null || exportData.playlists == null)
			return;
		for (PlaylistEntry playlistEntry : exportData.playlists) {
			// Entries without a playlist, items or a non-blank key are skipped, because they could
			// not be looked up by key.
			if (playlistEntry == null || playlistEntry.playlist == null || playlistEntry.items == null
					|| StringUtils.isBlank(playlistEntry.playlist.key))
				continue;
			Collections.sort(playlistEntry.items, IOrderedKey.OrderComparator.instance);
			playlistItems.put(playlistEntry.playlist.key, playlistEntry.items);
		}
	}

	List<PlaylistItemDTO> getPlaylistItems() throws IOException {
		List<PlaylistItemDTO> ret = new ArrayList<>();
		for (ScreenPlaylistData playlistData : playlistEntries) {
			// A reference without a matching playlist adds nothing; a playlist referenced twice
			// adds the same item objects twice, so references A, B, A yield A's items, then B's,
			// then A's again.
			List<PlaylistItemDTO> items = playlistItems.get(playlistData.playlistKey);
			if (items != null)
				ret.addAll(items);

		}
		return ret;
	}
}
