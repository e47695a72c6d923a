/*
 * Parsed composite content: the content key, its modification date, its media references and the
 * root widget tree, with methods that forward lifecycle calls to that tree. CompositeItem calls
 * setup, then preload, then init, and setup passes the tree its parent item, screen, playlist key,
 * content key and media references. setup, init, preload and getCreativeSkipReason dereference
 * contentObject directly, while markAccessed and getDownloadStatus check it for null first.
 */
package com.evbetia.player.model.item;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.ScreenModel;
import com.evbetia.player.model.widget.RootWidgetModel;

import java.util.ArrayList;
import java.util.List;

public class CompositeItemContent {

	@Expose
	public long modifiedDate;
	@Expose
	public String key;
	@Expose
	public volatile RootWidgetModel contentObject;

	@Expose
	public List<String> mediaReferences = new ArrayList<String>();

	public void setup(CompositeItem parent, ScreenModel screen, String playlistKey) {
		contentObject.setup(parent, screen, playlistKey, key, mediaReferences);
	}

	public void init(int basePriority) {
		contentObject.init(basePriority);
	}

	public void preload(int basePriority) {
		contentObject.preload(basePriority);
	}

	public void markAccessed() {
		if (contentObject != null) {
			contentObject.markAccessed();
		}
	}

	public void getDownloadStatus(DownloadStatusSnapshot snapshot) {
		if (contentObject != null) {
			contentObject.getDownloadStatus(snapshot);
		}
	}

	public String getCreativeSkipReason() {
		return contentObject.getCreativeSkipReason();
	}

}
