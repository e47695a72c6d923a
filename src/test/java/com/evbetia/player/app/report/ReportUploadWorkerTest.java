/*
 * Sends reports and monitor info from ReportUploadWorker to a separate collector process and reads
 * back what that process stored. The collector starts once per class on a free port and keeps what
 * it receives under the class's temporary folder, in one folder per player id. Each test builds
 * its uploader through the helper, which writes the report and monitor URLs into the settings and
 * then wires in the app context, queue, collector client and player info manager. The tests
 * rewrite those settings between upload calls to switch between an unreachable port and the
 * collector.
 */
package com.evbetia.player.app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evbetia.collector.client.ReportCollectorClient;
import com.evbetia.collector.data.impl.EventReportEntry;
import com.evbetia.collector.data.impl.MediaReportEntry;
import com.evbetia.collector.data.impl.MonitorEntryParser;
import com.evbetia.collector.data.impl.MonitorPlayerInfo;
import com.evbetia.collector.data.impl.ReportEntryReader;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.host.StandInServer;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** Job 19: play and event reports and the monitor info reach the collector stand-in (stubs/collector). */
@RunWith(RobolectricTestRunner.class)
public class ReportUploadWorkerTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by both tests and set once in startCollector: the process, its storage folder and its
     * base URL.
     */
    private static Process collector;
    private static File received;
    private static String collectorUrl;
    /**
     * Read before each test; the collector files everything under a folder named after this id.
     */
    private String rid;

    @BeforeClass
    public static void startCollector() throws Exception {
        received = tmp.newFolder("collector");
        int port = StandInServer.freePort();
        collectorUrl = "http://127.0.0.1:" + port + "/";
        // Starts a second JVM with this test's class path that runs the collector's single source
        // file with its root and port. Its output goes to collector.log.
        collector = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "stubs/collector/CollectorStandIn.java", "--root", received.getPath(), "--port", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "collector.log")).start();
        // Retries a connection every 50 ms until the port accepts one. After more than 300
        // failures, about 15 s, it gives up and attaches the last error.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (i > 300) throw new IllegalStateException("collector stand-in did not start", e);
                Thread.sleep(50);
            }
        }
    }

    @AfterClass
    public static void stopCollector() {
        collector.destroy();
    }

    @Before
    public void playerId() {
        rid = AppContext.getInstance().getPlayerInfo().getPlayerId();
    }

    /** Aggregated plays and an event go from the queue's .mpr file to the collector, which reads them back. */
    @Test
    public void queuedPlaysAndEventsAreUploadedAndTheFileIsDeletedOnlyAfterA200() throws Exception {
        ReportQueueWorker queue = new ReportQueueWorker(Executors.newSingleThreadScheduledExecutor());
        // Flushing uses the queue's own executor, so the shutdown and awaitTermination below wait
        // for the flush to finish writing its file.
        queue.flushExecutor = queue.getExecutor();
        queue.reportFileStorage = tmp.newFolder("play");
        queue.reportTmpStorage = tmp.newFolder("tmp");
        // Two plays of the same item, 4000 ms each, go into the same file. The row expected below
        // merges them into one with count 2, total 8000 and the later time 2000.
        queue.add(new MediaReportEntry(1000L, "S1", "P1", "P1", "hello.cnt", null, 4000L, 1L));
        queue.add(new MediaReportEntry(2000L, "S1", "P1", "P1", "hello.cnt", null, 4000L, 1L));
        queue.add(new EventReportEntry(3000L, "S1", "RFID:RST", 1L));
        queue.triggerFlush();
        queue.flushExecutor.shutdown();
        assertTrue(queue.flushExecutor.awaitTermination(5, TimeUnit.SECONDS));
        File[] files = queue.reportFileStorage.listFiles((dir, name) -> name.endsWith(".mpr"));
        // All three entries land in a single .mpr file.
        assertEquals(1, files.length);

        // A second free port has nothing listening, so this upload fails.
        ReportUploadWorker uploader = uploader(queue, "http://127.0.0.1:" + StandInServer.freePort() + "/");
        uploader.uploadMediaReports();
        // After a failed upload the file stays for the next try.
        assertTrue("kept after a failed upload", files[0].exists());

        // Only the report URL changes; the same uploader picks up the new setting on its next
        // upload.
        setting("signage.backend.report", collectorUrl);
        uploader.uploadMediaReports();
        assertFalse("deleted after the 200", files[0].exists());
        // The collector stores this first media upload as media-1.entries in the player's folder.
        String rows = new String(Files.readAllBytes(new File(received, rid + "/media-1.entries").toPath()), StandardCharsets.UTF_8);
        assertTrue(rows, rows.startsWith("ReportHeader h;1;" + rid + ";"));
        // The two plays arrive as one row: time 2000, total 8000, count 2.
        assertTrue(rows, rows.contains("MediaReportEntry m;3;2000;S1;P1;-;hello.cnt;-;;0;0;;8000;2;0;\n"));
        assertTrue(rows, rows.contains("EventReportEntry e;1;3000;S1;RFID:RST;1;\n"));
    }

    /** The collector has lost the player's info: its 409 on the status makes the player send the info again. */
    @Test
    public void statusAnsweredWith409SendsTheInfoAgainWithExtraInfoAndStatus() throws Exception {
        String extra = "{\"list\":[{\"key\":\"site\",\"value\":\"lobby\"}]}";
        setting("customExtraInfo", extra);
        // No queue is needed here; only player info and status are sent.
        ReportUploadWorker uploader = uploader(null, collectorUrl);
        // The first call sends the info, which the collector stores as info-1.gz. Deleting that
        // file makes the collector no longer know the player.
        uploader.updatePlayerInfo();
        File info = new File(received, rid + "/info-1.gz");
        assertTrue("the collector forgets the player", info.delete());

        // Advances the emulated clock 6 s before the next call, which sends the status.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        uploader.updatePlayerInfo();
        // The collector answers the status with 409 and writes no status.log.
        assertFalse("status refused", new File(received, rid + "/status.log").exists());
        // Following the 409, this call sends the whole info again.
        uploader.updatePlayerInfo();
        assertTrue("info sent again", info.exists());
        // The resent info carries the extra info set above and the app's current status JSON.
        try (ReportEntryReader reader = new ReportEntryReader(info, new MonitorEntryParser(), true)) {
            MonitorPlayerInfo sent = (MonitorPlayerInfo) reader.readEntry();
            assertEquals(extra, sent.getCustomExtraInfo());
            assertEquals(AppContext.getInstance().getPlayerStatus().getPlayerStatusJson(), sent.getPlayerState());
        }
    }

    /** The uploader as ReportUploadWorker.start sets it up, without its timed runners. */
    private ReportUploadWorker uploader(ReportQueueWorker queue, String url) {
        // Report and monitor both point at the same URL. The report URL is switched again later by
        // setting alone.
        setting("signage.backend.report", url);
        setting("signage.backend.monitor", url);
        ReportUploadWorker uploader = new ReportUploadWorker();
        uploader.appContext = AppContext.getInstance();
        uploader.reportQueue = queue;
        uploader.collectorClient = new ReportCollectorClient(rid, System::currentTimeMillis);
        uploader.playerInfoManager = new PlayerInfoManager();
        // Called before the uploader uses the manager, as ReportUploadWorker.start does.
        uploader.playerInfoManager.init();
        return uploader;
    }

    /**
     * Writes one string into the app's shared preferences. commit stores it synchronously, so the
     * next upload call reads it.
     */
    private static void setting(String key, String value) {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(AndroidAppContext.getSharedPreferencesName(context), Context.MODE_PRIVATE)
                .edit().putString(key, value).commit();
    }
}
