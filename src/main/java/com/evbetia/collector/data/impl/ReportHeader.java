/*
 * Represents the header row of a report, holding the reporter id, reporter time and time zone ID,
 * written as "h;1;id;time;zone;" and read back with a RowTokenizer. The constructor takes the zone
 * from the JVM default at creation, while parseReportEntry replaces all three values and records
 * the row's version. Equality compares the three values plus the type id and report version.
 * Hashing uses the id alone, which stays consistent because equal headers have equal ids.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IReportHeader;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class ReportHeader implements IReportHeader, Serializable {

    String reporterId;
    Long reporterTime;
    String reporterTimezone;
    /**
     * Version of the parsed row; headers built in memory keep 1.
     */
    long originVersion = 1;

    public ReportHeader(long time, String id){
        reporterId = id;
        reporterTime = time;
        reporterTimezone = TimeZone.getDefault().getID();
    }

    @Override
    public String getReporterId() {
        return reporterId;
    }

    @Override
    public Long getReporterTime() {
        return reporterTime;
    }

    @Override
    public String getReporterTimezoneId() {
        return reporterTimezone;
    }

    @Override
    public long getReportOriginVersion() {
        return originVersion;
    }

    @Override
    public void writeReportEntry(PrintWriter out){
        out.print(getReportTypeId());
        out.print(';');
        out.print(getReportVersion());
        out.print(';');
        out.print(getReporterId());
        out.print(';');
        out.print(getReporterTime());
        out.print(';');
        out.print(getReporterTimezoneId());
        out.print(';');
        out.print('\n');
    }

    @Override
    public void parseReportEntry(long originVersion, char typeId, RowTokenizer rt) throws IOException{
        // Set before the checks, so a rejected row still updates it.
        this.originVersion = originVersion;
        if (typeId!='h'){
            throw new IOException("report type id mismatch, expected 'h' got '"+typeId+"'");
        }
        // Headers only have version 1 here, so any higher version is rejected.
        if (originVersion> getReportVersion()){
            throw new IOException("report version can not be greater than instance version");
        }
        reporterId = rt.nextColumn().toString();
        // The time column is read as a number, so "h;1;r1;42;UTC;" gives time 42.
        reporterTime = rt.nextLongColumn();
        reporterTimezone = rt.nextColumn().toString();
    }

    @Override
    public String toString(){
        StringWriter buf = new StringWriter();
        buf.write(ReportHeader.class.getName());
        buf.write("{");
        writeReportEntry(new PrintWriter(buf));
        buf.write("}");
        return buf.toString().replace('\n', ' ');
    }

    protected boolean superEquals(IReportHeader h){
        // Accepts any IReportHeader. A null time on the other header makes the result false
        // instead of failing, and the origin version is not compared.
        return StringUtils.equals(reporterId, h.getReporterId()) &&
                h.getReporterTime()!=null && reporterTime.longValue() == h.getReporterTime().longValue() &&
                StringUtils.equals(reporterTimezone, h.getReporterTimezoneId()) &&
                getReportTypeId() == h.getReportTypeId() &&
                getReportVersion() == h.getReportVersion();
    }

    @Override
    public boolean equals(Object another){
        // Only exact ReportHeader instances can be equal; subclasses and other IReportHeader types
        // are not.
        if (another==null || another.getClass()!=ReportHeader.class) return false;
        return superEquals((IReportHeader)another);
    }

    @Override
    public int hashCode(){
        return reporterId!=null ? reporterId.hashCode() : 0;
    }

    @Override
    public char getReportTypeId() {
        return 'h';
    }

    @Override
    public long getReportVersion() {
        return 1;
    }

}
