/*
 * Builds a throwaway content folder with one screen "S" whose playlist holds a creative and,
 * optionally, a second one tied to a touch event, then hands that folder to a StandInServer.
 * start() points the app's preferences at the server and launches ViewerActivity under
 * Robolectric. waitFor, tap and texts then search the live view tree while time moves forward.
 * Entries must go into prefs before start(), which reads them once, and close() ends the activity
 * and the server.
 */
package com.evbetia.player.ui.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.host.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

/**
 * The viewer playing one composite creative served by the stand-in: the screen "S" with the item
 * "c.cnt" (and "target.cnt" on the touch event when it is given), as ViewerActivity plays it.
 */
public class ViewerRun implements AutoCloseable {

    /**
     * Opens a 1920x1080 root and its children array, leaving it open; the constructor closes it
     * with "]}" after the given widgets.
     */
    public static final String ROOT_START = "{\"objectType\":\"::CreativeRootPlayerVO\",\"left\":0,\"top\":0,\"width\":1920,\"height\":1080,"
            + "\"backgroundFill\":{\"objectType\":\"SolidColor\",\"color\":16777215,\"alpha\":1},\"children\":[";

    public final StandInServer server;
    /**
     * Null until start(), so views, tap and the wait helpers need start() first.
     */
    Activity activity;
    private ActivityController<ViewerActivity> controller;

    /** children: the creative's widgets, as JSON objects joined by commas. */
    public ViewerRun(File dir, String children, String targetChildren) throws Exception {
        new File(dir, "screens").mkdirs();
        new File(dir, "creatives").mkdirs();
        write(new File(dir, "creatives/c.cnt"), ROOT_START + children + "]}");
        // The main item plays first (order "1") for 60 and carries no event list.
        String items = item("c.cnt", "1", 60, null);
        if (targetChildren != null) {
            write(new File(dir, "creatives/target.cnt"), ROOT_START + targetChildren + "]}");
            // The optional item is ordered second, lasts 20 and lists one event type, so it is
            // tied to that touch event rather than to plain rotation.
            items += "," + item("target.cnt", "2", 20, "\"MOUSE:TOUCH_WIDGET\"");
        }
        write(new File(dir, "screens/S.json"), "{\"name\":\"S\",\"playlists\":[{\"playlistKey\":\"P\",\"channelTime\":0,\"playlistItems\":[" + items + "]}]}");
        // The server is given the folder only once every file is in place.
        server = new StandInServer(dir);
    }

    /**
     * events is pasted raw inside the JSON array, so callers pass already quoted strings; null
     * leaves eventTypesList out entirely.
     */
    static String item(String key, String order, int duration, String events) {
        return "{\"creativeKey\":\"" + key + "\",\"orderKey\":\"" + order + "\",\"duration\":" + duration + ",\"creativeLabel\":\"" + key
                + "\",\"collectStatistics\":true,\"startDate\":\"0000-00-00 00:00:00\",\"expireDate\":\"9999-12-30 00:00:00\""
                + (events != null ? ",\"eventTypesList\":[" + events + "]" : "") + "}";
    }

    public static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Extra boolean preferences written after the defaults in start(), so a key here such as
     * "notifyOn" overrides the default value.
     */
    public final Map<String, Boolean> prefs = new HashMap<>();

    /** Starts the viewer on the screen, with the error texts shown and the old ticker presenter. */
    public ViewerRun start() {
        Application app = RuntimeEnvironment.getApplication();
        // Both server addresses are the same URL joined by ';'; commit() stores synchronously, so
        // the values are present before the app context is initialised below.
        app.getSharedPreferences(AndroidAppContext.getSharedPreferencesName(app), Context.MODE_PRIVATE).edit()
                .putString("serverConfiguration", server.url() + ";" + server.url()).putString("screenKey", "S")
                .putBoolean("notifyOn", true).putBoolean("rollingTextAccelerated", false).commit();
        prefs.forEach((k, v) -> app.getSharedPreferences(AndroidAppContext.getSharedPreferencesName(app), Context.MODE_PRIVATE).edit()
                .putBoolean(k, v).commit());
        AndroidAppContext.initFromApp(app);
        // setup() drives the activity through create, start and resume, so the viewer is running
        // on return.
        controller = Robolectric.buildActivity(ViewerActivity.class).setup();
        activity = controller.get();
        return this;
    }

    /** Runs the main looper in real time until a view matches, or fails after 15 s. */
    public View waitFor(String what, Predicate<View> match) throws InterruptedException {
        // Wall-clock deadline, because each pass really sleeps: 15000 ms at about 50 ms per pass
        // gives roughly 300 checks.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle(50);
            // The tree is rescanned every pass since the viewer may replace views between passes.
            for (View v : views()) {
                if (match.test(v)) return v;
            }
        }
        // The shown texts are listed to show what was on screen instead.
        throw new AssertionError("not shown: " + what + "; texts: " + texts());
    }

    public TextView waitForText(String text) throws InterruptedException {
        // Substring match on visible TextViews; the first match in depth-first order wins.
        return (TextView) waitFor(text, v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text));
    }

    public void idle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        // Sleeping lets background threads progress in real time, while idleFor advances the
        // paused main looper's clock by the same amount and runs the tasks falling due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A tap at the middle of the view showing the text (a touch widget lies over its label). */
    public void tap(String text) throws InterruptedException {
        View label = waitForText(text);
        Rect r = new Rect();
        // Window coordinates of the visible part; a rect (100,200)-(300,260) gives the point
        // (200,230).
        label.getGlobalVisibleRect(r);
        float x = r.exactCenterX(), y = r.exactCenterY();
        long down = SystemClock.uptimeMillis();
        // Dispatched through the activity so the topmost view at that point receives it, not
        // necessarily the label; DOWN and UP share a position and are 50 ms apart.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets callbacks posted by the click run before the caller checks the result.
        idle(50);
    }

    public List<View> views() {
        List<View> all = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), all);
        return all;
    }

    /**
     * Pre-order walk: each parent is listed before its children.
     */
    private static void collect(View v, List<View> all) {
        all.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), all);
        }
    }

    List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View v : views()) {
            if (v instanceof TextView && v.isShown()) texts.add(((TextView) v).getText().toString());
        }
        return texts;
    }

    @Override
    public void close() {
        // Null when start() was never called; the server is closed either way.
        if (controller != null) {
            // the viewer ends as on a device, so the next test's player starts alone
            controller.pause().stop().destroy();
        }
        server.close();
    }
}
