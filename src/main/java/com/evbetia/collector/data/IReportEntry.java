/*
 * Defines a report row that carries a type id and a format version. Each entry fills itself from a
 * row tokenizer, given the version and type id already read from the row, and writes itself back
 * out through a PrintWriter.
 */
package com.evbetia.collector.data;

import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.io.PrintWriter;

public interface IReportEntry {
	
	public long getReportOriginVersion();
	public char getReportTypeId();
	public long getReportVersion();
	public void parseReportEntry(long originVersion, char typeId, RowTokenizer rowTokenizer) throws IOException;
	public void writeReportEntry(PrintWriter writer) throws IOException;
}
