package com.evbetia.player.app.event;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.model.ScreenModel;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.script.ValueTree;
import com.evbetia.player.ui.IPlaylistPresenter;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

/**
 * The player's context built over the given settings, and EventsHandler wired as ScreenPresenter
 * wires it, to a playlist presenter that records the triggers it gets, with playlist items (JSON
 * as the screen gives them) registered for their events, and a screen property tree registered
 * in the properties store.
 */
public class EventsProbe implements IPlaylistPresenter {

    public final IAndroidAppContext appContext;
    public final List<PlaylistItemTrigger> triggers = new CopyOnWriteArrayList<>();
    public final ValueTree properties = new ValueTree();
    // EventsHandler holds the screen model and the items weakly, as the viewer's screen holds them
    private final ScreenModel screenModel;
    private final List<PlaylistItem<?>> items = new ArrayList<>();

    /** settings: preference values (Boolean or String); items: playlist items as JSON objects. */
    public EventsProbe(Map<String, Object> settings, String... items) {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor editor = app.getSharedPreferences(AndroidAppContext.getSharedPreferencesName(app), Context.MODE_PRIVATE).edit();
        settings.forEach((k, v) -> {
            if (v instanceof Boolean) editor.putBoolean(k, (Boolean) v);
            else editor.putString(k, v.toString());
        });
        editor.commit();
        appContext = AndroidAppContext.initFromApp(app);
        screenModel = new ScreenModel(appContext, "S", 1920, 1080, false);
        EventsHandler handler = EventsHandler.getInstance();
        handler.setScreenModel(screenModel);
        for (String item : items) {
            this.items.add(ScreenModel.SCREEN_GSON.fromJson(item, PlaylistItem.class));
            handler.registerPlaylistItem(this.items.get(this.items.size() - 1));
        }
        handler.setPlaylistPresenter(this);
        // an event's data overrides only the properties the screen has (unless the thermometer is on)
        properties.createChild("visitor").setValue("nobody");
        appContext.getRemoteEventPropertiesStore().setScreenProperties(properties);
    }

    /** Keys typed into the viewer, one press and release each. */
    public static void type(Activity viewer, int... keyCodes) {
        for (int code : keyCodes) {
            long now = SystemClock.uptimeMillis();
            viewer.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
            viewer.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        }
    }

    /** Starts a device stand-in (a python3 program of stubs/ with its arguments) and waits for its TCP port. */
    public static Process device(int port, String... command) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(command));
        cmd.add(0, "python3");
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return process;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
        process.destroy();
        throw new IllegalStateException("the stand-in did not start on port " + port + ": " + cmd);
    }

    /** A playlist item of the screen JSON: creative key, events, played only on them. */
    public static String item(String creativeKey, String... events) {
        return "{\"creativeKey\":\"" + creativeKey + "\",\"orderKey\":\"1\",\"duration\":5,\"playOnlyOnEvent\":true,"
                + "\"startDate\":\"0000-00-00 00:00:00\",\"expireDate\":\"9999-12-30 00:00:00\",\"eventTypesList\":[\""
                + String.join("\",\"", events) + "\"]}";
    }

    /** The first trigger within the time, or null. */
    public PlaylistItemTrigger awaitTrigger(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (triggers.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return triggers.isEmpty() ? null : triggers.remove(0);
    }

    /** The shown value of a screen property (a path such as "a.0.b"), or null when it has none. */
    public String property(String path) {
        return properties.eval("${" + path + "}", path).displayValue;
    }

    @Override
    public void reportEvent(String event, long targetTime) {
    }

    @Override
    public void onEvent(PlaylistItemTrigger trigger, boolean pass) {
        triggers.add(trigger);
    }
}
