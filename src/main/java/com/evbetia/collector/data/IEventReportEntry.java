/*
 * Defines an aggregatable event report entry that holds a count and a report time for a key.
 */
package com.evbetia.collector.data;

public interface IEventReportEntry extends IAggregatableReportEntry<IEventReportEntry> {

	long getCount();
	IEventReportEntryKey getKey();
	long getReportTime();
}
