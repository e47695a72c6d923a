/*
 * Writes report entries the way the player does, then reads them back through RowTokenizer,
 * ReportEntryReader or MonitorEntryParser and checks the results. The media and event entries
 * share one tokenizer and one buffer, so each readRow call continues where the previous one
 * stopped. The monitor tests cover a gzip file read to its end, and rows whose column count
 * depends on the version column.
 */
package com.evbetia.collector.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evbetia.collector.data.impl.EventReportEntry;
import com.evbetia.collector.data.impl.MediaReportEntry;
import com.evbetia.collector.data.impl.MonitorEntryParser;
import com.evbetia.collector.data.impl.MonitorPlayerInfo;
import com.evbetia.collector.data.impl.MonitorPlayerUpdate;
import com.evbetia.collector.data.impl.ReportEntryReader;
import com.evbetia.util.RowTokenizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.CharBuffer;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 20: report rows in the format the player writes are read back into entries. */
public class ReportRowsReadBackTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mediaAndEventRowsParseBackIntoEqualEntries() throws Exception {
        // getPlayDuration is also asserted on its own, against the 10000 passed here.
        MediaReportEntry media = new MediaReportEntry(1000L, "S1", "P1", "P1", "C1.cnt", "M1.png", "photo1", 640, 480, "f", 10000L, 2L, 1L);
        EventReportEntry event = new EventReportEntry(2000L, "S1", "RFID:42", 3L);
        StringWriter text = new StringWriter();
        // Both rows go through one writer, and flush runs before text is read.
        PrintWriter writer = new PrintWriter(text);
        media.writeReportEntry(writer);
        event.writeReportEntry(writer);
        writer.flush();

        RowTokenizer tokenizer = new RowTokenizer();
        // One buffer holds both rows and its position advances as each row is consumed, so the
        // media row must be read before the event row.
        CharBuffer buffer = CharBuffer.wrap(text.toString().toCharArray());
        MediaReportEntry mediaBack = new MediaReportEntry();
        readRow(tokenizer, buffer, mediaBack);
        assertEquals(media, mediaBack);
        assertEquals(10000L, mediaBack.getPlayDuration());

        EventReportEntry eventBack = new EventReportEntry();
        readRow(tokenizer, buffer, eventBack);
        assertEquals(event, eventBack);
    }

    /**
     * Reads one row: nextRow starts it, the first column is taken as the type character and the
     * second as a long, and both are handed to the entry together with the tokenizer for the
     * columns that follow.
     */
    private static void readRow(RowTokenizer tokenizer, CharBuffer buffer, IReportEntry entry) throws Exception {
        tokenizer.nextRow(buffer);
        char typeId = tokenizer.nextCharColumn();
        entry.parseReportEntry(tokenizer.nextLongColumn(), typeId, tokenizer);
    }

    @Test
    public void readerParsesZippedMonitorRowsThenEnds() throws Exception {
        File file = tmp.newFile("status.gz");
        // try-with-resources closes the PrintWriter, which also closes the gzip stream and writes
        // its trailer, so the reader gets a complete file.
        try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file))))) {
            new MonitorPlayerUpdate("id1", "lobby", "S1", "10.0.0.5", "playing").writeReportEntry(out);
            new MonitorPlayerUpdate("id1", "lobby", "S2", "10.0.0.5", "hang").writeReportEntry(out);
        }
        // readEntry returns the entries in file order, and the third call checks that it gives
        // null once the rows run out.
        try (ReportEntryReader reader = new ReportEntryReader(file, new MonitorEntryParser(), true)) {
            assertEquals("S1", ((MonitorPlayerUpdate) reader.readEntry()).getScreenKey());
            MonitorPlayerUpdate second = (MonitorPlayerUpdate) reader.readEntry();
            assertEquals("S2", second.getScreenKey());
            assertEquals("hang", second.getPlayerState());
            assertNull(reader.readEntry());
        }
    }

    @Test
    public void infoRowOfVersion2AfterOneOfVersion3HasNoExtraInfo() throws Exception {
        MonitorEntryParser parser = new MonitorEntryParser();
        // The first row has one more column than the second; parsing the second right after the
        // first checks that the extra info from the first isn't carried over.
        CharBuffer rows = CharBuffer.wrap("i;3;id1;lobby;S1;10.0.0.5;;dev;os;9;1.0;brand;type;site;\n"
                + "i;2;id2;hall;S2;10.0.0.6;;dev;os;9;1.0;brand;type;\n");
        assertEquals("site", ((MonitorPlayerInfo) parser.parseNext(rows)).getCustomExtraInfo());
        assertNull(((MonitorPlayerInfo) parser.parseNext(rows)).getCustomExtraInfo());
    }

    @Test
    public void updateRowOfVersion1WithoutStateIsWrittenBack() throws Exception {
        // The parsed row is one column shorter than what is written back: the output has "2" in
        // the version column and an empty last column.
        MonitorPlayerUpdate update = (MonitorPlayerUpdate) new MonitorEntryParser().parseNext(CharBuffer.wrap("u;1;id1;lobby;S1;10.0.0.5;\n"));
        StringWriter text = new StringWriter();
        update.writeReportEntry(new PrintWriter(text));
        assertEquals("u;2;id1;lobby;S1;10.0.0.5;;\n", text.toString());
    }
}
