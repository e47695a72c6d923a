/*
 * Identifies a media entry by screen, main playlist, playlist, creative, media, widget name, size
 * and flags. init fills in placeholders for missing values before it hashes, so keys that differ
 * only in how a missing value was given compare and hash equal. The cached hash is an XOR of the
 * field hashes. equals accepts only this exact class and checks that hash before comparing every
 * field.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IMediaReportEntryKey;
import com.evbetia.util.StringUtil;

import java.io.Serializable;
import java.io.StringWriter;

import org.apache.commons.lang3.StringUtils;

public class MediaReportEntryKey implements IMediaReportEntryKey, Cloneable, Serializable {

	String screenKey; 
	String mainPlaylistKey;
	String playlistKey;
	String creativeKey;
	String mediaKey;
	String widgetName;
	int width;
	int height;
	String flags;
	
	int hashCode;
	
	/**
	 * Holds the hashes of the placeholder values that init substitutes, computed once for the
	 * class.
	 */
	static int EMPTY_HASH = hashCode("");
	static int MINUS_HASH = hashCode("-");
	
	public MediaReportEntryKey(String screenKey, String mainPlaylistKey, String playlistKey, String creativeKey, 
			String mediaKey, String widgetName, int width, int height, String flags) {
		super();
		init(screenKey, mainPlaylistKey, playlistKey, creativeKey, mediaKey, widgetName, width, height, flags);
	}

	/**
	 * For a non-null argument the result is String.hashCode, so it agrees with the hashes of the
	 * strings themselves.
	 */
	public static int hashCode(final String string) {
		if (string instanceof String)
			return string.hashCode();
		int hashCode = 0;
		for (int index = 0; index < string.length(); index++) {
			final char value = string.charAt(index);
			hashCode = hashCode*31 + (int)value;
		}
		return hashCode;
	}


	@Override
	public String getScreenKey() {
		return screenKey;
	}

	@Override
	public String getMainPlaylistKey() {
		return mainPlaylistKey;
	}

	@Override
	public String getPlaylistKey() {
		return playlistKey;
	}

	@Override
	public String getCreativeKey() {
		return creativeKey;
	}

	@Override
	public String getMediaKey() {
		return mediaKey;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public String getWidgetName() {
		return widgetName;
	}

	@Override
	public String getFlags() {
		return flags;
	}

	public void init(String screenKey, String mainPlaylistKey, String playlistKey, String creativeKey, String mediaKey, String widgetName, int width, int height, String flags) {
		this.screenKey = screenKey;
		this.mainPlaylistKey = mainPlaylistKey;
		this.creativeKey = creativeKey;
		this.width = width;
		this.height = height;
		
		// XOR ignores field order, so width 2 with height 3 hashes the same as width 3 with height
		// 2; equals still tells the two apart.
		hashCode = hashCode(screenKey) ^ hashCode(mainPlaylistKey) ^ hashCode(creativeKey) ^ width ^ height;
		
		// A playlist that is missing or equal to the main playlist is stored as "-", so main "A"
		// with playlist "A" gives the same key as main "A" with playlist null.
		if (StringUtils.equals(mainPlaylistKey, playlistKey) || playlistKey == null) {
			this.playlistKey = "-";
			hashCode ^= MINUS_HASH;
		} else {
			this.playlistKey = playlistKey;
			hashCode ^= hashCode(playlistKey);
		}
		
		// A missing media key becomes "-", and a missing widget name or flags becomes an empty
		// string; each placeholder's hash is folded in, so the key matches one built with that
		// placeholder given explicitly.
		if (mediaKey != null) {
			this.mediaKey = mediaKey;
			hashCode ^= hashCode(mediaKey);
		} else {
			this.mediaKey = "-";
			hashCode ^= MINUS_HASH;
		}
		
		if (widgetName != null) {
			this.widgetName = widgetName;
			hashCode ^= hashCode(widgetName);
		} else {
			this.widgetName = "";
			hashCode ^= EMPTY_HASH;
		}
		
		if (flags != null) {
			this.flags = flags;
			hashCode ^= hashCode(flags);
		} else {
			this.flags = "";
			hashCode ^= EMPTY_HASH;
		}
	}

	protected boolean superEquals(IMediaReportEntryKey key) {
		// Different hashes prove the keys unequal; equal hashes still require every field to be
		// checked.
		if (key.hashCode() != hashCode())
			return false;
		return 
				width == key.getWidth() &&
				height == key.getHeight() &&
				StringUtil.equal(screenKey, key.getScreenKey()) &&
				StringUtil.equal(mainPlaylistKey, key.getMainPlaylistKey()) &&
				StringUtil.equal(playlistKey, key.getPlaylistKey()) &&
				StringUtil.equal(creativeKey, key.getCreativeKey()) &&
				StringUtil.equal(mediaKey, key.getMediaKey()) &&
				StringUtil.equal(widgetName, key.getWidgetName()) &&
				StringUtil.equal(flags, key.getFlags());
	}
	
	@Override
	public boolean equals(Object obj) {
		// Accepts only this exact class, so a subclass instance never equals a
		// MediaReportEntryKey.
		if (obj == null || obj.getClass() != MediaReportEntryKey.class)
			return false;
		if (obj == this)
			return true;
		
		return superEquals((MediaReportEntryKey) obj);
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public String toString() {
		final StringWriter writer = new StringWriter();

		writer.write(MediaReportEntryKey.class.getName());
		writer.write("{");
		writer.write("screenKey=" + this.screenKey);
		writer.write(";");
		writer.write("mainPlaylistKey=" + this.mainPlaylistKey);
		writer.write(";");
		writer.write("playlistKey=" + this.playlistKey);
		writer.write(";");
		writer.write("creativeKey=" + this.creativeKey);
		writer.write(";");
		writer.write("mediaKey=" + this.mediaKey);
		writer.write(";");
		writer.write("width=" + this.width);
		writer.write(";");
		writer.write("height=" + this.height);
		writer.write(";");
		writer.write("flags=" + this.flags);
		writer.write(';');
		writer.write("hashCode=" + this.hashCode);
		writer.write("}");

		return writer.toString().replace('\n', ' ');
	}

}
