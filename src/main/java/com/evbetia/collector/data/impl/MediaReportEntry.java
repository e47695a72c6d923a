/*
 * Adds up play duration, play count and click count for one media item, keyed by a
 * MediaReportEntryKey, and keeps the latest report time. Entries merge by key through add.
 * writeReportEntry always emits a semicolon-separated 'm' row in the version 3 layout, while
 * parseReportEntry also reads older layouts and fills the columns they lack with defaults. init
 * and parseReportEntry refill an existing instance and reuse its key object.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IMediaReportEntry;
import com.evbetia.collector.data.IMediaReportEntryKey;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

public class MediaReportEntry implements Serializable, IMediaReportEntry, Cloneable {

	/**
	 * Holds the row layout version this entry came from; the public constructors set it to the
	 * current version, parsing sets it to the row's version, and equals compares it.
	 */
	long originVersion = 3L;
	
	MediaReportEntryKey key;
	long playDuration;
	long playCount;
	long clickCount;
	long reportTime;

	public MediaReportEntry() {
	}

	protected MediaReportEntry(MediaReportEntryKey key, long playDuration, long playCount, long clickCount, long reportTime) {
		super();
		this.key = key;
		this.playDuration = playDuration;
		this.playCount = playCount;
		this.clickCount = clickCount;
		this.reportTime = reportTime;
	}

	public MediaReportEntry(long reportTime, String screenKey, String mainPlaylistKey, final String playlistKey, String creativeKey, final String flags, long playDuration, long playCount) {
		// This shorter form passes no media key, widget name or flags, which the key stores as "-"
		// and as empty strings, and it uses zero for width, height and click count.
		this(new MediaReportEntryKey(screenKey, mainPlaylistKey, playlistKey, creativeKey, null, null, 0, 0, flags), playDuration, playCount, 0, reportTime);
		originVersion = getReportVersion();
	}

	public MediaReportEntry(long reportTime, String screenKey, String mainPlaylistKey, final String playlistKey, String creativeKey, final String mediaKey, final String widgetName, final int width, final int height, final String flags, long playDuration, long playCount, long clickCount) {
		this(new MediaReportEntryKey(screenKey, mainPlaylistKey, playlistKey, creativeKey, mediaKey, widgetName, width, height, flags), playDuration, playCount, clickCount, reportTime);
		originVersion = getReportVersion();
	}

	protected void init(long reportTime, MediaReportEntryKey key, long playDuration, long playCount, long clickCount) {
		this.key = key;
		this.playDuration = playDuration;
		this.playCount = playCount;
		this.clickCount = clickCount;
		this.reportTime = reportTime;
	}
	
	public void init(long reportTime, String screenKey, String mainPlaylistKey, final String playlistKey, String creativeKey, final String mediaKey, final String widgetName, final int width, final int height, final String flags, long playDuration, long playCount, long clickCount) {
		// The existing key is changed in place, so any hashed collection that holds this key
		// object would see its hash change.
		if (this.key == null)
			this.key = new MediaReportEntryKey(screenKey, mainPlaylistKey, playlistKey, creativeKey, mediaKey, widgetName, width, height, flags);
		else
			this.key.init(screenKey, mainPlaylistKey, playlistKey, creativeKey, mediaKey, widgetName, width, height, flags);
		init(reportTime, this.key, playDuration, playCount, clickCount);
	}
	
	@Override
	public IMediaReportEntryKey getKey() {
		return this.key;
	}

	@Override
	public void add(IMediaReportEntry entry) {
		// Both keys must be equal MediaReportEntryKey instances; for example, play counts 2 and 5
		// with durations 30 and 60 merge into 7 and 90, and the later report time is kept.
		if (!entry.getKey().equals(getKey())) {
			throw new RuntimeException("etnry key does not match");
		}
		playCount += entry.getPlayCount();
		clickCount += entry.getClickCount();
		playDuration += entry.getPlayDuration();
		if (reportTime < entry.getReportTime())
			reportTime = entry.getReportTime()
					;
	}

	@Override
	public long getReportOriginVersion() {
		return originVersion;
	}

	@Override
	public int hashCode() {
		// Hashes only the key; equals also requires equal keys, so equal entries hash alike.
		return getKey().hashCode();
	}

	@Override
	public long getPlayDuration() {
		return playDuration;
	}

	@Override
	public long getPlayCount() {
		return playCount;
	}

	@Override
	public long getClickCount() {
		return clickCount;
	}

	@Override
	public long getReportTime() {
		return reportTime;
	}
	
	@Override
	public void writeReportEntry(PrintWriter writer) {
		// Writes the current version number and the full version 3 column order every time, so an
		// entry parsed from an older row has origin version 3 when read back and no longer equals
		// the original.
		writer.print(getReportTypeId());
		writer.print(';');
		writer.print(getReportVersion());
		writer.print(';');
		writer.print(reportTime);
		writer.print(';');
		writer.print(key.screenKey);
		writer.print(';');
		writer.print(key.mainPlaylistKey);
		writer.print(';');
		writer.print(key.playlistKey);
		writer.print(';');
		writer.print(key.creativeKey);
		writer.print(';');
		writer.print(key.mediaKey);
		writer.print(';');
		writer.print(key.widgetName);					// v2
		writer.print(';');		// v2
		writer.print(key.width);
		writer.print(';');
		writer.print(key.height);
		writer.print(';');
		writer.print(key.flags);						// v3
		writer.print(';');		// v3
		writer.print(playDuration);
		writer.print(';');
		writer.print(playCount);
		writer.print(';');
		writer.print(clickCount);						// v2
		writer.print(';');		// v2
		writer.print('\n'); 
	}

	@Override
	public void parseReportEntry(long originVersion, char typeId, RowTokenizer tokenizer) throws IOException {
		this.originVersion = originVersion;
		if (typeId != getReportTypeId())
			throw new IOException("report type id mismatch, expected 'm' got '"+typeId+"'");
		if (originVersion > getReportVersion())
			throw new IOException("report version can not be greater than parsing instance version");
		
		// Rows older than version 2 have no widget name, flags or click count columns, so null and
		// zero fill those slots. The rest is read left to right in argument order: time, screen,
		// main playlist, playlist, creative, media, width, height, duration, play count. Play and
		// click counts are read as int columns and widened to long.
		if (originVersion < 2) {
			init(		tokenizer.nextLongColumn(), 
						tokenizer.nextStringColumn(), 
						tokenizer.nextStringColumn(),
						tokenizer.nextStringColumn(),
						tokenizer.nextStringColumn(),
						tokenizer.nextStringColumn(), null, 			// widget name
						tokenizer.nextIntColumn(),
						tokenizer.nextIntColumn(), null, 			// flags
						tokenizer.nextLongColumn(),
						tokenizer.nextIntColumn(), 0);
		} else if (originVersion < 3) { 
			// Version 2 adds the widget name after the media key and a trailing click count, but
			// it still has no flags column.
			init(		tokenizer.nextLongColumn(), 
					tokenizer.nextStringColumn(), 
					tokenizer.nextStringColumn(),
					tokenizer.nextStringColumn(),
					tokenizer.nextStringColumn(),
					tokenizer.nextStringColumn(), 
					tokenizer.nextStringColumn(),
					tokenizer.nextIntColumn(), 
					tokenizer.nextIntColumn(), null, 			// flags
					tokenizer.nextLongColumn(),
					tokenizer.nextIntColumn(),
					tokenizer.nextIntColumn());
		} else {
			// Version 3 matches writeReportEntry column for column, with flags between height and
			// play duration.
			init(		tokenizer.nextLongColumn(), 
					tokenizer.nextStringColumn(), 
					tokenizer.nextStringColumn(),
					tokenizer.nextStringColumn(),
					tokenizer.nextStringColumn(),
					tokenizer.nextStringColumn(), 
					tokenizer.nextStringColumn(),
					tokenizer.nextIntColumn(), 
					tokenizer.nextIntColumn(), 
					tokenizer.nextStringColumn(),
					tokenizer.nextLongColumn(),
					tokenizer.nextIntColumn(),
					tokenizer.nextIntColumn());
		}
	}

	/**
	 * Holds the field comparison for equals; the key is compared first, and the origin version
	 * counts, so the same data parsed from different layout versions is not equal.
	 */
	protected boolean superEquals(IMediaReportEntry other) {
		if (!this.key.equals(other.getKey()))
			return false;
		return this.reportTime == other.getReportTime() &&
				this.playCount == other.getPlayCount() &&
				this.clickCount == other.getClickCount() &&
				this.playDuration == other.getPlayDuration() &&
				this.originVersion == other.getReportOriginVersion() &&
				this.getReportTypeId() == other.getReportTypeId();
	}
	
	@Override
	public boolean equals(Object obj) {
		// Requires the exact class, so a subclass instance never equals a MediaReportEntry, even
		// when every field matches.
		if (obj == null || obj.getClass() != MediaReportEntry.class)
			return false;
		if (obj == this)
			return true;
		return superEquals((MediaReportEntry) obj);
	}

	@Override
	public String toString() {
		final StringWriter writer = new StringWriter();

		writer.write(MediaReportEntry.class.getName());
		writer.write("{");
		// The PrintWriter writes straight into the StringWriter; the row's trailing newline
		// becomes a space in the return line.
		writeReportEntry(new PrintWriter(writer));
		writer.write("}");

		return writer.toString().replace('\n', ' ');
	}

	@Override
	public char getReportTypeId() {
		return 'm';
	}

	@Override
	public long getReportVersion() {
		return 3;
	}
}
