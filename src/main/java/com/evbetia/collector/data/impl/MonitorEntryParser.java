/*
 * Reads rows from character buffers and turns each one into a player info or player update entry,
 * chosen by the row's first column. One instance of each entry type is created up front and
 * refilled for every row. A returned entry is therefore overwritten by the next row of the same
 * type and must be copied if it is needed longer.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IMonitorPlayerInfo;
import com.evbetia.collector.data.IMonitorPlayerUpdate;
import com.evbetia.collector.data.IReportEntry;
import com.evbetia.collector.data.IReportEntryParser;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.nio.CharBuffer;

public class MonitorEntryParser implements IReportEntryParser {

	IMonitorPlayerInfo playerInfo = ReportEntryFactory.getDefault().createPlayerInfo();
	IMonitorPlayerUpdate playerUpdate = ReportEntryFactory.getDefault().createPlayerUpdate();
	RowTokenizer rowTokenizer = new RowTokenizer();

	@Override
	public IReportEntry parseNext(CharBuffer buffer) throws IOException {
		if (rowTokenizer.nextRow(buffer)) {
			final char typeId = rowTokenizer.nextCharColumn();
			IReportEntry reportEntry;
			switch (typeId) {
			case 'u':
				reportEntry = playerUpdate;
				break;
			case 'i':
				reportEntry = playerInfo;
				break;
			default:
				// An unknown type fails with both the character and its hex code; for example, 'x'
				// is reported as 0x78.
				throw new IOException("unknown report row type '" + typeId + "' (0x" + Integer.toHexString(typeId) + ")");
			}
			long originVersion;
			try {
				// A version column that won't parse is wrapped as an IOException, so callers
				// handle a single failure type.
				originVersion = rowTokenizer.nextLongColumn();
			} catch (Exception e) {
				throw new IOException("can't parse report entry version", e);
			}
			reportEntry.parseReportEntry(originVersion, typeId, rowTokenizer);

			return reportEntry;
		}
		// Returns null when the tokenizer has no further row to give.
		return null;
	}

	@Override
	public IReportEntry parseLast() throws IOException {
		// Passes a null buffer to parseNext; what that yields depends on RowTokenizer.nextRow.
		return parseNext(null);
	}

}
