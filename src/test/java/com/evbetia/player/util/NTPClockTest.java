/*
 * Checks that turning on clock sync makes the app's clock follow an NTP server started on a free
 * local port. The preferences are written first, and only updatePreferences() applies them, after
 * which the test polls until the clock reports an update.
 */
package com.evbetia.player.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.host.StandInServer;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NTPClockTest {

    /** With clock sync set to the NTP stand-in, the player's clock takes the server's time. */
    @Test
    public void playerClockSyncsWithTheClockServer() throws Exception {
        // The port is picked before the server starts, so it can be passed both to the server and
        // to the clockServer preference.
        int ntpPort = StandInServer.freePort();
        try (StandInServer server = new StandInServer(Files.createTempDirectory("ntp").toFile(), "--ntp-port", String.valueOf(ntpPort))) {
            Application app = RuntimeEnvironment.getApplication();
            app.getSharedPreferences(AndroidAppContext.getSharedPreferencesName(app), Context.MODE_PRIVATE).edit()
                    .putBoolean("clockSyncMode", true).putString("clockServer", "127.0.0.1:" + ntpPort)
                    .putBoolean("clockSyncSpreadLoad", false).commit();
            AppContext context = AppContext.getInstance();
            // Sync mode is still off here, so the preferences just written are not applied until
            // updatePreferences() runs.
            assertFalse(context.isClockSyncMode());
            context.updatePreferences();

            // Polls at most 100 times at 50 ms, about 5 s.
            for (int i = 0; i < 100 && !context.isClockUpdated(); i++) Thread.sleep(50);
            assertTrue(context.isClockUpdated());
            // the stand-in answers with this machine's clock
            long skew = context.getClockTime() - System.currentTimeMillis();
            // Allows up to 5 s of difference either way; the message shows the measured skew.
            assertTrue(skew + " ms", Math.abs(skew) < 5000);
        }
    }
}
