/*
 * Writes one complete .json event file and one cut-off .tmp file into events/custom under the
 * probe's storage directory, then runs CustomEventsProvider twice. The first run should trigger
 * custom.cnt, set the visitor property to Ann and delete only the .json file. The second run
 * should find nothing to deliver.
 */
package com.evbetia.player.app.event.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evbetia.player.app.event.EventsProbe;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Event files a transmitter leaves in <storage>/events/custom are delivered once, complete ones only. */
@RunWith(RobolectricTestRunner.class)
public class CustomEventsProviderTest {

    @Test
    public void aCompleteEventFileGivesItsDataAndEventAndIsRemoved() throws Exception {
        // The probe's constructor has already set visitor to nobody, so reading Ann later shows
        // that the event data overrode it.
        EventsProbe probe = new EventsProbe(new HashMap<>(), EventsProbe.item("custom.cnt", "CUSTOM:HELLO"));
        File dir = new File(probe.appContext.getStorageDirectory(), "events/custom");
        dir.mkdirs();
        File event = new File(dir, "hello.json");
        File partial = new File(dir, "next.tmp");
        Files.write(event.toPath(), "{\"eventData\":[{\"visitor\":\"Ann\"}],\"eventName\":\"CUSTOM:HELLO\"}".getBytes(StandardCharsets.UTF_8));
        Files.write(partial.toPath(), "{\"eventName\":".getBytes(StandardCharsets.UTF_8));

        new CustomEventsProvider().run();
        assertEquals("custom.cnt", probe.awaitTrigger(0).getPlaylistItem().getCreativeKey());
        assertEquals("Ann", probe.property("visitor"));
        assertFalse(event.exists());
        assertTrue(partial.exists());

        // A new provider scans the same folder, where hello.json is gone and next.tmp is still
        // left untouched.
        new CustomEventsProvider().run();
        assertNull(probe.awaitTrigger(0));
    }
}
