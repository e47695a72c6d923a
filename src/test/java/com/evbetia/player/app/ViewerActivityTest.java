/*
 * Plays a screen end to end. StandInApp starts a StandInServer over a temporary folder and stores
 * the server's URL in the app's preferences before App.onCreate runs. The test then writes a
 * screen and its creative into that folder. play() goes through EntryActivity's key field and OK
 * button and builds the ViewerActivity from the intent they produce. shows() polls the whole view
 * tree in real time until the expected text appears, since fetching the screen takes real time.
 */
package com.evbetia.player.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.host.StandInServer;
import com.quicksign.android.player.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ViewerActivityTest {

    /** The manifest's App, pointed at a stand-in (started here, serving a new folder) before it starts. */
    public static class StandInApp extends App {
        static StandInServer server;

        @Override
        public void onCreate() {
            try {
                // Checked exceptions from creating the folder or the server are wrapped because
                // onCreate cannot throw them.
                server = new StandInServer(Files.createTempDirectory("viewer").toFile());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Written with commit() before super.onCreate(), so the app finds the server
            // configuration (the URL twice, separated by ';') and notifyOn when it starts.
            getSharedPreferences(AndroidAppContext.getSharedPreferencesName(this), Context.MODE_PRIVATE).edit()
                    .putString("serverConfiguration", server.url() + ";" + server.url()).putBoolean("notifyOn", true).commit();
            super.onCreate();
        }
    }

    @After
    public void stopStandIn() {
        StandInApp.server.close();
    }

    private static void write(File root, String path, String text) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Types the key on the entry screen, presses OK and starts the viewer it asks for. */
    private static ViewerActivity play(String key) {
        // The entry activity's own click handler builds the intent, so the viewer gets exactly the
        // extras that a tap on OK produces.
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        ((TextView) entry.findViewById(R.id.etScreenKey)).setText(key);
        entry.findViewById(R.id.btOk).performClick();
        // shadowOf(entry) reads the starts recorded for this activity rather than for the whole
        // application.
        Intent intent = shadowOf(entry).getNextStartedActivity();
        return Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
    }

    /** Runs the main looper in real time until a text on the viewer contains the given one. */
    private static boolean shows(ViewerActivity viewer, String text) throws Exception {
        // 150 rounds of 40 ms give about six seconds. Each round sleeps for real so background
        // work can progress, then advances the main looper 40 ms to run what was posted, then
        // checks the window.
        for (int i = 0; i < 150; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            if (contains(viewer.getWindow().getDecorView(), text)) return true;
        }
        return false;
    }

    /**
     * Depth-first search for a TextView whose text contains the string; a ViewGroup is searched
     * child by child, and any other view counts as no match.
     */
    private static boolean contains(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** A screen from the stand-in plays its composite creative; a key it doesn't have gets the error box. */
    @Test
    @Config(application = StandInApp.class)
    public void playsTheServersScreenAndTellsOfAnUnknownOne() throws Exception {
        File root = StandInApp.server.root;
        // S1 has one playlist P1 with one item on t.cnt, valid from 0000-00-00 to 9999-12-30 so
        // the device date falls inside; t.cnt is a 1920x1080 root with one text child reading
        // Hello S1.
        write(root, "screens/S1.json", "{\"playlists\":[{\"playlistKey\":\"P1\",\"playlistItems\":[{\"creativeKey\":\"t.cnt\","
                + "\"orderKey\":\"1\",\"duration\":10,\"startDate\":\"0000-00-00 00:00:00\",\"expireDate\":\"9999-12-30 00:00:00\"}]}]}");
        write(root, "creatives/t.cnt", "{\"objectType\":\"::CreativeRootPlayerVO\",\"width\":1920,\"height\":1080,\"children\":["
                + "{\"objectType\":\"::TextPlayerVO\",\"widgetId\":1,\"width\":1600,\"height\":160,\"text\":\"Hello S1\"}]}");
        assertTrue(shows(play("S1"), "Hello S1"));
        // NOPE has no file in the served folder, and the viewer is expected to show the 404 status
        // in its error box.
        assertTrue(shows(play("NOPE"), "HTTP error: 404"));
    }
}
