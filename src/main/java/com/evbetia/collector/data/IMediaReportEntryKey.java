/*
 * Names the fields of a media report key and redeclares equals and hashCode, because keys are
 * compared by value.
 */
package com.evbetia.collector.data;

public interface IMediaReportEntryKey {

	boolean equals(Object obj);
	
	String getCreativeKey();

	String getFlags();

	int getHeight();

	String getMainPlaylistKey();

	String getMediaKey();

	String getPlaylistKey();

	String getScreenKey();

	String getWidgetName();

	int getWidth();

	int hashCode();

}
