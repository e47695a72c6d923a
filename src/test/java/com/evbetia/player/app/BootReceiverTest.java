/*
 * Sends BOOT_COMPLETED to the app twice and idles the main looper after each send so the receiver
 * runs. With auto-start off, no alarm may be scheduled. After auto-start is turned on, the next
 * scheduled alarm's pending intent must target EntryActivity.
 */
package com.evbetia.player.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.evbetia.player.app.conf.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    /** BOOT_COMPLETED requests the start of the entry screen only when auto-start is on. */
    @Test
    public void bootStartsThePlayerWhenAutoStartIsOn() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // sendBroadcast only queues the delivery; idling the looper delivers it before the alarm
        // check.
        shadowOf(app.getMainLooper()).idle();
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        // The setting is changed in the shared store between the two broadcasts, so only the
        // second one sees auto-start on.
        AppContext.sharedStore().setAutoStart(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(app.getMainLooper()).idle();
        assertEquals(EntryActivity.class.getName(),
                shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }
}
