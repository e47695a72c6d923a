/*
 * Lets an entry that has a key merge another entry of its own type into itself.
 */
package com.evbetia.collector.data;

public interface IAggregatableReportEntry<This> extends IReportEntry {
	
	Object getKey();
	
	void add(This entry);

}
