/*
 * Returns report entries parsed one at a time from character buffers, plus a final call that
 * flushes what is left.
 */
package com.evbetia.collector.data;

import java.io.IOException;
import java.nio.CharBuffer;

public interface IReportEntryParser {

	IReportEntry parseLast() throws IOException;

	IReportEntry parseNext(CharBuffer buffer) throws IOException;

}
