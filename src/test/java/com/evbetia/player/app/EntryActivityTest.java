/*
 * Drives EntryActivity under Robolectric in three cases: a config file on emulated external
 * storage with auto-start on, a startPlay intent delivered to the running activity, and a click on
 * OK with the key field empty. Each case reads the screen key from the store that
 * AppContext.sharedStore() returns, and it reads the next activity start recorded by the shadow
 * application. That store is what the activity writes and the assertions read.
 */
package com.evbetia.player.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.evbetia.player.app.conf.AppContext;
import com.quicksign.android.player.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

    /**
     * A new folder for each test serves as the external storage root, so the config file written
     * in one test is gone in the next.
     */
    @Rule
    public TemporaryFolder sdcard = new TemporaryFolder();

    /** With auto-start on and no stored key, the key of the local config file is the one played. */
    @Test
    public void autoStartPlaysTheLocalConfigKey() throws Exception {
        // All three preparations come before setup(), which runs create, start and resume in one
        // call, so the activity sees the file, the storage root and the auto-start flag when it
        // starts.
        File config = new File(sdcard.getRoot(), "evbetia/cfg/config.json");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), "{\"screenKey\":\"LC1\"}".getBytes(StandardCharsets.UTF_8));
        ShadowEnvironment.setExternalStorageDirectory(sdcard.getRoot().toPath());
        AppContext.sharedStore().setAutoStart(true);

        Robolectric.buildActivity(EntryActivity.class).setup();

        // getNextStartedActivity removes the earliest recorded start intent from the shadow
        // application's list and returns null when none was recorded.
        Intent started = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the viewer was not started", started);
        assertEquals(ViewerActivity.class.getName(), started.getComponent().getClassName());
        // The key is checked in the store rather than in the intent, which shows the activity
        // copied LC1 from the file into the store.
        assertEquals("LC1", AppContext.sharedStore().getScreenKey());
    }

    /** A screen key that comes with a start-play intent is the key played, not the one shown before. */
    @Test
    public void startPlayIntentPlaysItsOverriddenKey() {
        // OLD is stored before setup so the activity starts with a key, and the last assertion
        // shows NEW replaced it.
        AppContext.sharedStore().setScreenKey("OLD");
        ActivityController<EntryActivity> controller = Robolectric.buildActivity(EntryActivity.class).setup();
        // newIntent hands the intent to the already resumed activity through onNewIntent; the
        // extra carries the key as key=value text under player.preferences.
        controller.newIntent(new Intent("startPlay").putExtra("player.preferences", "screeenkey=NEW"));

        Intent started = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the viewer was not started", started);
        assertEquals(ViewerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("NEW", AppContext.sharedStore().getScreenKey());
    }

    /** OK with no key opens nothing and says so. */
    @Test
    public void okWithoutKeyShowsTheMessage() {
        // Nothing is typed into the key field, so the click sees an empty key; the toast text and
        // a null started intent together show that nothing opened.
        EntryActivity activity = Robolectric.buildActivity(EntryActivity.class).setup().get();
        activity.findViewById(R.id.btOk).performClick();
        assertEquals("Please enter screen key", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
