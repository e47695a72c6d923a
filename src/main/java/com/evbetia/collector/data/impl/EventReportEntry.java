/*
 * Holds the count of one event type on one screen, keyed by an EventReportEntryKey, along with the
 * latest report time. Entries merge by key through add. They are read and written as
 * semicolon-separated rows that begin with the type id 'e' and the format version. init and
 * parseReportEntry refill an existing instance and reuse its key object instead of making a new
 * one.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IEventReportEntry;
import com.evbetia.collector.data.IEventReportEntryKey;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.ObjectUtils;

public class EventReportEntry implements IEventReportEntry {

	/**
	 * Holds the format version of the row this entry was parsed from; entries built with a
	 * constructor keep 1, which is also the only version writeReportEntry emits.
	 */
	long originVersion = 1L;
	
	EventReportEntryKey key;
	long count;
	long reportTime;

	public EventReportEntry() {
	}

	protected EventReportEntry(EventReportEntryKey key, long count, long reportTime) {
		super();
		this.key = key;
		this.count = count;
		this.reportTime = reportTime;
	}

	public EventReportEntry(long reportTime, String screenKey, String eventType, long count) {
		this(new EventReportEntryKey(screenKey, eventType), count, reportTime);
	}

	protected void init(long reportTime, EventReportEntryKey key, long count) {
		this.reportTime = reportTime;
		this.key = key;
		this.count = count;
	}

	public void init(long reportTime, String screenKey, String eventType, long count) {
		// The existing key object is changed in place, so a hashed collection that still holds
		// that key would find its hash changed under it.
		if (this.key == null)
			this.key = new EventReportEntryKey(screenKey, eventType);
		else
			this.key.init(screenKey, eventType);
		init(reportTime, this.key, count);
	}
	
	@Override
	public long getReportOriginVersion() {
		return originVersion;
	}

	@Override
	public IEventReportEntryKey getKey() {
		return key;
	}

	@Override
	public long getCount() {
		return count;
	}

	@Override
	public long getReportTime() {
		return reportTime;
	}

	@Override
	public void add(IEventReportEntry entry) {
		// Keys must be equal; for example, counts 3 and 4 with report times 100 and 90 merge into
		// count 7 with report time 100.
		if (!entry.getKey().equals(key))
			throw new IllegalArgumentException("entry key doesn't match");
		this.count += entry.getCount();
		this.reportTime = Math.max(reportTime, entry.getReportTime());
	}

	@Override
	public void writeReportEntry(PrintWriter writer) {
		writer.print(getReportTypeId());
		writer.print(';');
		writer.print(getReportVersion());
		writer.print(';');
		writer.print(reportTime);
		writer.print(';');
		writer.print(key.screenKey);
		writer.print(';');
		writer.print(key.eventType);
		writer.print(';');
		writer.print(count);
		writer.print(';');
		writer.print('\n');
	}

	@Override
	public void parseReportEntry(long originVersion, char typeId, RowTokenizer rowTokenizer) throws IOException {
		this.originVersion = originVersion;
		if (typeId != getReportTypeId())
			throw new IllegalArgumentException("report type id mismatch, expected 'e', got '"+typeId+"'");
		if (originVersion > getReportVersion())
			throw new IllegalArgumentException("report version is greater than parsing version instance");
		
		// Java evaluates arguments left to right, so the columns are read as report time, screen
		// key, event type and count, the order writeReportEntry writes them after the type and
		// version columns.
		init(	rowTokenizer.nextLongColumn(), 
				rowTokenizer.nextStringColumn(), 
				rowTokenizer.nextStringColumn(), 
				rowTokenizer.nextLongColumn());
	}
	
	@Override
	public int hashCode() {
		// Hashes only the key; equals also requires equal keys, so equal entries always hash
		// alike.
		return key != null ? key.hashCode() : 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) 
			return true;
		if (obj instanceof EventReportEntry == false)
			return false;
		EventReportEntry other = (EventReportEntry) obj;
		if (!ObjectUtils.equals(this.key, other.key) ||
			reportTime != other.reportTime ||
			this.count != other.count ||
			getReportTypeId() != other.getReportTypeId() ||
			getReportOriginVersion() != other.getReportOriginVersion())
			return false;
		return true;
	}

	@Override
	public char getReportTypeId() {
		return 'e';
	}

	@Override
	public long getReportVersion() {
		return 1;
	}
	
	
}
