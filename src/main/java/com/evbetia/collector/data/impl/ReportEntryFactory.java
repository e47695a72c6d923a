/*
 * Creates empty player info and player update instances to be filled by parsing, and header
 * entries stamped with a time, an id and the JVM default time zone. A single shared instance is
 * built once when the class loads and is returned by getDefault.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IMonitorPlayerInfo;
import com.evbetia.collector.data.IMonitorPlayerUpdate;
import com.evbetia.collector.data.IReportHeader;

public class ReportEntryFactory {

    private static ReportEntryFactory defaultFactory;

    static{
        defaultFactory = new ReportEntryFactory();
    }

    public static ReportEntryFactory getDefault(){
        return defaultFactory;
    }

    public IMonitorPlayerInfo createPlayerInfo(){
        return new MonitorPlayerInfo();
    }

    public IMonitorPlayerUpdate createPlayerUpdate(){
        return new MonitorPlayerUpdate();
    }

    public IReportHeader createHeaderEntry(long time, String id){
        return new ReportHeader(time, id);
    }

}
