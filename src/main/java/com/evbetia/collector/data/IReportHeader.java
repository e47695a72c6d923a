/*
 * A report entry that identifies the reporter by id, time and time zone id.
 */
package com.evbetia.collector.data;

public interface IReportHeader extends IReportEntry {

	public String getReporterId();
	public Long getReporterTime();
	public String getReporterTimezoneId();
	
}
