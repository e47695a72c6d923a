/*
 * Plays a composite item with a photo widget, followed by text reading next, and reads the report
 * rows that the report queue writes to its files. ViewerRun lays out the content under the
 * temporary folder. Its screen file is edited before start, and reporting is switched on in the
 * run's prefs. The run then starts and waits until next shows. After that, the queue is flushed
 * and its files are polled until the widget's row appears.
 */
package com.evbetia.player.app.report;

import static org.junit.Assert.assertTrue;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.ui.widget.CompositeWidgetsTest;
import com.evbetia.player.ui.widget.ViewerRun;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayReportsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** When a composite item ends, its play and its photo widget's play are queued as report rows. */
    @Test
    public void compositeAndWidgetPlaysReachTheReportQueue() throws Exception {
        File media = tmp.newFolder("media");
        byte[] png = CompositeWidgetsTest.png();
        // The same byte count is passed as dataSize, so it matches the written file.
        Files.write(new File(media, "p.png").toPath(), png);
        try (ViewerRun run = new ViewerRun(tmp.getRoot(), "{\"objectType\":\"::PhotoPlayerVO\",\"widgetId\":1,\"left\":0,\"top\":0,\"width\":300,"
                + "\"height\":200,\"name\":\"the photo\",\"mediaKey\":\"p.png\",\"dataSize\":" + png.length + "}",
                "{\"objectType\":\"::TextPlayerVO\",\"widgetId\":1,\"left\":0,\"top\":0,\"width\":900,\"height\":100,\"text\":\"next\"}")) {
            // Cuts the item's duration from 60 to 3 and removes the MOUSE:TOUCH_WIDGET entry from
            // the screen file before start, so the item ends within the wait for next.
            ViewerRun.write(new File(tmp.getRoot(), "screens/S.json"), new String(Files.readAllBytes(new File(tmp.getRoot(), "screens/S.json").toPath()))
                    .replace("\"duration\":60", "\"duration\":3").replace("\"MOUSE:TOUCH_WIDGET\"", ""));
            run.prefs.put("reporting.enabled", true);
            // When next shows, the composite item has ended and its plays are due for reporting.
            run.start().waitForText("next");

            // The cast holds only while the app's report manager is an AppReportManager.
            ReportQueueWorker queue = ((AppReportManager) AppContext.getInstance().getReportManager()).reportQueue;
            queue.triggerFlush();
            StringBuilder rows = new StringBuilder();
            // Polls up to 100 times, idling 50 ms each, and stops once any row names p.png. Each
            // pass reads every report file again, so rows can repeat in the builder, which the
            // indexOf checks allow.
            for (int i = 0; i < 100 && rows.indexOf(";p.png;") < 0; i++) {
                run.idle(50);
                for (Iterator<File> files = queue.getReportFiles(); files.hasNext(); ) {
                    rows.append(new String(Files.readAllBytes(files.next().toPath())));
                }
            }
            // The composite's row for screen S and c.cnt names the widget's media p.png and its
            // name.
            assertTrue(rows.toString(), rows.indexOf(";S;P;-;c.cnt;p.png;the photo;") >= 0);
            // A second row for c.cnt has - where the widget row has p.png.
            assertTrue(rows.toString(), rows.indexOf(";S;P;-;c.cnt;-;") >= 0);
        }
    }
}
