/*
 * An empty type that event report entries use as the type of their key.
 */
package com.evbetia.collector.data;

public interface IEventReportEntryKey {

}
