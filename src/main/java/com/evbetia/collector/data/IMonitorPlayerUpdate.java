/*
 * An empty type for player update entries, which are both parsed and written as report entries.
 */
package com.evbetia.collector.data;

public interface IMonitorPlayerUpdate extends IReportEntry {

}
