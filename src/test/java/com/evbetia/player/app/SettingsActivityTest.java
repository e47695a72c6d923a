/*
 * Opens SettingsActivity under Robolectric against the preference file the app itself uses, named
 * by AndroidAppContext.getSharedPreferencesName. It checks titles that embed stored values, change
 * listeners that write where SharedStore and AndroidAppContext read, and a stored console port of
 * 80 that is replaced by 8081. Preferences are seeded with commit() before open() builds the
 * activity. open() then runs the main looper for 200 ms, so posted work finishes before the
 * assertions.
 */
package com.evbetia.player.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListView;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.platform.impl.ui.view.video.VideoLoopMode;
import com.quicksign.android.player.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Job 8: Settings shows the stored values, and a change reaches what reads it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * commit() on this shared file writes synchronously, so seeded values are in place before the
     * activity is built.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences(AndroidAppContext.getSharedPreferencesName(context), Context.MODE_PRIVATE);

    @Test
    public void showsStoredValuesAndAppliesChanges() {
        // The seeded 15 shows up in the log size title as "(15)" and BACKGROUND in the transitions
        // title as "(Background )", trailing space included.
        prefs.edit().putString("logTotalSize", "15").putString("videoTransitionsMode", "BACKGROUND").commit();
        SettingsActivity activity = open();
        // the first opening changes nothing, so it says nothing
        assertNull(ShadowToast.getLatestToast());
        assertEquals("Log size (MB) (15)", activity.findPreference("logTotalSize").getTitle().toString());
        assertEquals("Video transitions (Background )", activity.findPreference("videoTransitionsMode").getTitle().toString());

        // a tap on the row, as the user does
        ListView list = activity.getListView();
        // The keepScreenOn row is found by key rather than by a fixed position, and
        // performItemClick with the row's own view goes through the list's click path.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && "keepScreenOn".equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
            }
        }
        ((ListPreference) activity.findPreference("videoLoopMode")).setValue("DEVICE");
        // Running the looper for 200 ms lets the posted reactions to both changes finish before
        // the wake lock and the loop mode are checked.
        idle();
        // A held wake lock is how the test sees that keepScreenOn took effect.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(VideoLoopMode.DEVICE, AndroidAppContext.getInstance().getVideoLoopMode());
        assertEquals("Video loop (Device )", activity.findPreference("videoLoopMode").getTitle().toString());
    }

    @Test
    public void listenerWidgetsStoreWhereSharedStoreReads() {
        SettingsActivity activity = open();
        // Keys are looked up from string resources by id; booleans go in as Boolean objects and
        // numbers as text, such as "8153" or "38.5".
        change(activity, R.string.pref_web_server_port_key, "8153");
        change(activity, R.string.pref_web_server_counter_key, "7");
        change(activity, R.string.pref_web_server_counter_go_param_key, "go1");
        change(activity, R.string.pref_web_server_counter_stop_param_key, "stop1");
        change(activity, R.string.pref_web_server_counter_param_key, "n");
        change(activity, R.string.pref_web_server_use_local_properties_key, true);
        change(activity, R.string.pref_thermometer_switch_key, true);
        change(activity, R.string.pref_thermometer_prefix_key, "T:");
        change(activity, R.string.pref_thermometer_fever_threshold_key, "38.5");
        change(activity, R.string.pref_thermometer_reading_threshold_key, "33.5");
        change(activity, R.string.pref_thermometer_events_pause_key, "12");
        change(activity, R.string.pref_webview_trust_ssl_key, true);
        // The user agent preference is found by its literal key rather than a resource id, and its
        // listener is called directly, as change() does.
        Preference agent = activity.findPreference("pref_webview_custom_user_agent_key");
        assertTrue(agent.getOnPreferenceChangeListener().onPreferenceChange(agent, "Agent/2"));

        // The store is read only after every listener has run; its getters return typed values, so
        // "8153" comes back as int 8153 and "38.5" as 38.5f, compared with zero tolerance.
        SharedStore store = AndroidAppContext.getInstance().getSharedStore();
        assertEquals(8153, store.getPrefWebServerPort());
        assertEquals(7, store.getPrefWebServerCounter());
        assertEquals("go1", store.getPrefWebServerCounterGoParam());
        assertEquals("stop1", store.getPrefWebServerCounterStopParam());
        assertEquals("n", store.getPrefWebServerCounterParam());
        assertTrue(store.getPrefWebServerUseLocalPropertiesDefaultEnabled());
        assertTrue(store.getPrefThermometerEventsEnabled());
        assertEquals("T:", store.getPrefThermometerEventsPrefix());
        assertEquals(38.5f, store.getPrefThermometerEventsFeverThreshold(), 0f);
        assertEquals(33.5f, store.getPrefThermometerEventsReadingThreshold(), 0f);
        assertEquals(12, store.getPrefThermometerEventsPause());
        assertTrue(store.getPrefWebViewTrustAllSSL());
        assertEquals("Agent/2", store.getPrefWebViewCustomUserAgent());
    }

    @Test
    public void consolePortOutOfRangeFallsBackToTheDefaultAndShowsItsUrl() {
        // Debug, console enable, user and password are all seeded, so only the port is out of
        // line; 80 is the stored value the activity is expected to replace.
        prefs.edit().putBoolean("debug", true).putBoolean("manageConsoleEnable", true).putString("manageConsoleUser", "admin")
                .putString("manageConsolePassword", "secret").putString("manageConsolePort", "80").commit();
        SettingsActivity activity = open();
        String title = activity.findPreference("manageConsolePort").getTitle().toString();
        // Reading prefs after open() shows that the fallback 8081 was written back to storage, not
        // only shown in the title.
        assertEquals("8081", prefs.getString("manageConsolePort", null));
        assertTrue(title, title.startsWith("Port (http://") && title.endsWith(":8081)"));
        assertEquals("Remote console (on)", activity.findPreference("manageConsoleScreen").getTitle().toString());
    }

    /**
     * Builds and resumes SettingsActivity, then runs 200 ms of main-looper work, so titles set
     * after creation are in place when the caller reads them.
     */
    private SettingsActivity open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Finds the preference by its resource key and calls its change listener as a user edit would;
     * the key text is the failure message, naming the listener that returned false.
     */
    private static void change(SettingsActivity activity, int keyId, Object value) {
        Preference preference = activity.findPreference(activity.getString(keyId));
        assertTrue(activity.getString(keyId), preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value));
    }

    /**
     * idleFor advances the main looper's clock by 200 ms and runs every task that falls due within
     * that span.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
