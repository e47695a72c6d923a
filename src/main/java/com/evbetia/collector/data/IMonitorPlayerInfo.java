/*
 * Describes a player entry that carries the device, operating system, player brand, type and
 * version, plus extra custom text. nonUpdateEquals compares it with another info entry.
 */
package com.evbetia.collector.data;

public interface IMonitorPlayerInfo extends IReportEntry, IMonitorPlayerUpdate {

	String getCustomExtraInfo();

	String getDeviceName();

	String getOsName();

	String getOsVersion();

	String getPlayerBrand();

	String getPlayerType();

	String getPlayerVersion();
	
	boolean nonUpdateEquals(IMonitorPlayerInfo info);

}
