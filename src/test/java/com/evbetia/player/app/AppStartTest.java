/*
 * Starts the app under Robolectric twice and checks what it does at start. One run uses the
 * default settings; the other uses SettingsOnApp, which turns on keep-screen-on, log recording and
 * keep-alive. Each test checks whether a wake lock is held, whether the log recorder is started,
 * and whether the guard monitor service gets its start or its stop action.
 */
package com.evbetia.player.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.evbetia.player.app.conf.AndroidAppContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** The manifest's App, with keep-screen-on, log recording and keep-alive set before it starts. */
    public static class SettingsOnApp extends App {
        @Override
        public void onCreate() {
            // The preferences are committed before super.onCreate() so they are already stored
            // when the app starts; commit writes them synchronously.
            getSharedPreferences(AndroidAppContext.getSharedPreferencesName(this), Context.MODE_PRIVATE).edit()
                    .putBoolean("keepScreenOn", true).putBoolean("recordLogsEnabled", true)
                    .putBoolean("restartKeepAlive", true).commit();
            super.onCreate();
        }
    }

    /**
     * Drains the queue of started-service intents, turning each into its class name after the last
     * dot plus the action, e.g. "LogRecorderService LOG_RECORD_START". Each call empties the
     * queue, so a second call would see only later starts.
     */
    private static List<String> startedServices() {
        List<String> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            started.add(intent.getComponent().getClassName().replaceAll(".*\\.", "") + " " + intent.getAction());
        }
        return started;
    }

    @Test
    @Config(application = SettingsOnApp.class)
    public void settingsOnKeepTheScreenOnRecordTheLogAndStartTheGuard() {
        assertNotNull(AndroidAppContext.getInstance());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        List<String> started = startedServices();
        // The list is used as the failure message, so a failed check shows every service that did
        // start.
        assertTrue(started.toString(), started.contains("LogRecorderService LOG_RECORD_START"));
        assertTrue(started.toString(), started.contains("ViewerActivityGuardMonitorService ALIVE_GUARD_MONITOR_START_SERVICE"));
    }

    @Test
    public void settingsOffStopTheGuardAndRecordNoLog() {
        assertNotNull(AndroidAppContext.getInstance());
        // A null latest wake lock means no wake lock was created at all in this run.
        assertNull(ShadowPowerManager.getLatestWakeLock());
        List<String> started = startedServices();
        assertFalse(started.toString(), started.contains("LogRecorderService LOG_RECORD_START"));
        assertTrue(started.toString(), started.contains("ViewerActivityGuardMonitorService ALIVE_GUARD_MONITOR_STOP_SERVICE"));
    }
}
