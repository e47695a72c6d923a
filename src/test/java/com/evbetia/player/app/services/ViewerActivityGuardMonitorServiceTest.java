/*
 * Drives ViewerActivityGuardMonitorService with the emulated clock and checks when it kills the
 * watched process. Keep-alive is switched on in settings, and the guard is started and pinged for
 * process 4321. The test then advances the clock past the allowed silence. The kill is checked
 * through ShadowProcess, and the restart through the alarm manager's next alarm. PING_INTERVAL is
 * static and shortened here, so its value is saved when the test object is made and restored after
 * each test.
 */
package com.evbetia.player.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.evbetia.player.app.EntryActivity;
import com.evbetia.player.app.conf.AndroidAppContext;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ViewerActivityGuardMonitorServiceTest {

    private final int pingInterval = ViewerActivityGuardMonitorService.PING_INTERVAL;

    @After
    public void restorePingInterval() {
        ViewerActivityGuardMonitorService.PING_INTERVAL = pingInterval;
    }

    /** With keep-alive on, pings keep the player alive; when they stop, the player is killed and its start is requested. */
    @Test
    public void aMissingPingRestartsThePlayer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(AndroidAppContext.getSharedPreferencesName(app), Context.MODE_PRIVATE).edit()
                .putBoolean("restartKeepAlive", true).commit();
        // Set before the service is created, so its checks come within the short real-time waits
        // below.
        ViewerActivityGuardMonitorService.PING_INTERVAL = 100;
        ViewerActivityGuardMonitorService service = Robolectric.buildService(ViewerActivityGuardMonitorService.class).create().get();
        service.onStartCommand(new Intent("ALIVE_GUARD_MONITOR_START").putExtra("pid", 4321), 0, 1);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        // The ping comes 9 s after start, and another 9 s pass after it. No gap reaches the limit,
        // so half a second later 4321 is still alive.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(9));
        service.onStartCommand(new Intent("ALIVE_GUARD_MONITOR_PING").putExtra("pid", 4321), 0, 1);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(9));
        Thread.sleep(500);
        assertFalse(ShadowProcess.wasKilled(4321));

        // Two more seconds make 11 s since the ping, so the assertions place the limit between 9
        // and 11 s. The kill is awaited for up to about 2 s.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        for (int i = 0; i < 100 && !ShadowProcess.wasKilled(4321); i++) Thread.sleep(20);
        assertTrue(ShadowProcess.wasKilled(4321));
        // The restart is a scheduled alarm whose pending intent opens EntryActivity.
        assertEquals(EntryActivity.class.getName(),
                shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }
}
