/*
 * Defines an aggregatable media report entry that holds play duration, play count and click count
 * for a media key.
 */
package com.evbetia.collector.data;

public interface IMediaReportEntry extends IAggregatableReportEntry<IMediaReportEntry> {
	
	long getClickCount();
	IMediaReportEntryKey getKey();
	long getPlayCount();
	long getPlayDuration();
	long getReportTime();
}
