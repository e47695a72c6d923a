/*
 * Starts LogRecorderService with log recording switched on and follows the files it writes in the
 * client's log directory. A recording starts as soon as the service is created. A start command
 * with a tag closes and compresses that first recording and opens a tagged one, and the stop
 * command compresses the tagged one too. waitFor polls the directory by file name ending. The
 * client is polled until it reports that the stopped recording is finished.
 */
package com.evbetia.player.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.evbetia.player.app.conf.AndroidAppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Needs a logcat program on PATH: on a host without one, stubs/logcat (see README). */
@RunWith(RobolectricTestRunner.class)
public class LogRecorderServiceTest {

    /** Each recording goes to its own file under log/logcat, closed and compressed when the next starts or on stop; the stop's finish notice arrives. */
    @Test
    public void recordsTheLogToFilesRotatesAndSignalsTheStop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(AndroidAppContext.getSharedPreferencesName(app), Context.MODE_PRIVATE).edit()
                .putBoolean("recordLogsEnabled", true).commit();
        Robolectric.buildService(NotificationQueueService.class).create();
        LogRecorderService.ILogRecorderServiceClient client = LogRecorderService.getRuntimeClient();
        File dir = client.getLogDirectory();
        LogRecorderService service = Robolectric.buildService(LogRecorderService.class).create().get();
        // Creating the service alone starts a first recording: a non-empty .log file appears.
        waitFor(dir, ".log", 1);

        // The tag play names the new recording. The first recording is closed and compressed as
        // __srvstart.log.gz.
        service.onStartCommand(new Intent("LOG_RECORD_START").putExtra("tag", "play"), 0, 1);
        waitFor(dir, "__srvstart.log.gz", 1);
        waitFor(dir, "_play.log", 1);
        service.onStartCommand(new Intent("LOG_RECORD_STOP"), 0, 1);
        // Stop compresses the play recording.
        File[] play = waitFor(dir, "__play.log.gz", 1);
        // There are exactly two compressed files: the first recording and the tagged one.
        assertEquals(2, dir.list((d, name) -> name.endsWith(".gz")).length);
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(play[0]))) {
            // The content is logcat output, which begins with its main buffer header.
            assertTrue(new String(in.readAllBytes()).startsWith("--------- beginning of main"));
        }
        boolean finished = false;
        // Asks the client up to 100 times, 20 ms apart, for about 2 s in all.
        for (int i = 0; i < 100 && !finished; i++) {
            finished = client.isStoppedLogFinished(app);
            if (!finished) Thread.sleep(20);
        }
        assertTrue(finished);
    }

    /**
     * Returns the files ending in suffix once at least count exist and the first is non-empty. It
     * polls every 20 ms for up to 250 tries, about 5 s, and on timeout fails with the directory's
     * listing. While the directory is missing, listFiles gives null, which counts as not found.
     */
    private static File[] waitFor(File dir, String suffix, int count) throws Exception {
        for (int i = 0; i < 250; i++) {
            File[] files = dir.listFiles((d, name) -> name.endsWith(suffix));
            if (files != null && files.length >= count && files[0].length() > 0) return files;
            Thread.sleep(20);
        }
        throw new FileNotFoundException("no *" + suffix + " in " + dir + ": " + Arrays.toString(dir.list()));
    }
}
