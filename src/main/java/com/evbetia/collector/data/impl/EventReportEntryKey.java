/*
 * Identifies an event entry by its screen key and event type, and caches a combined hash each time
 * those fields are set.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IEventReportEntryKey;

import java.io.StringWriter;

import org.apache.commons.lang3.ObjectUtils;

public class EventReportEntryKey implements IEventReportEntryKey {

	String screenKey; 
	String eventType;
	
	/**
	 * init recomputes this; equals compares it first to reject mismatches cheaply before comparing
	 * the strings.
	 */
	private int hashCode;
	
	public EventReportEntryKey(String screenKey, String eventType) {
		super();
		init(screenKey, eventType);
	}

	/**
	 * Being final, this cannot be overridden in a way that would change what the constructor runs;
	 * calling it on a key already stored in a hash map leaves that key in the wrong bucket.
	 */
	public final void init(String screenKey, String eventType) {
		this.screenKey = screenKey;
		this.eventType = eventType;
		
		this.hashCode = ObjectUtils.hashCodeMulti(screenKey, eventType); 
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) 
			return true;
		if (obj instanceof EventReportEntryKey == false)
			return false;
		EventReportEntryKey key = (EventReportEntryKey) obj;
		if (hashCode != key.hashCode ||
			!ObjectUtils.equals(screenKey, key.screenKey) ||
			!ObjectUtils.equals(eventType, key.eventType))
			return false;
		return true;
	}

	@Override
	public String toString() {
		final StringWriter writer = new StringWriter();

		writer.write(EventReportEntryKey.class.getName());
		writer.write("{");
		writer.write("screenKey=" + this.screenKey);
		writer.write(";");
		writer.write("eventType=" + this.eventType);
		writer.write(";");
		writer.write("hashCode=" + this.hashCode);
		writer.write("}");

		// Newlines inside field values become spaces so the text stays on one line.
		return writer.toString().replace('\n', ' ');
	}

}
