/*
 * Serves remoteevents/B1.json from a StandInServer, turns on the reader, remote events and the
 * prefix B, and types B1 and then B2 into a ViewerActivity. B1 is looked up on the server and
 * yields REMOTE:SCAN with visitor Bob. awaitTrigger waits up to five seconds here because the
 * answer comes over HTTP.
 */
package com.evbetia.player.app.event.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.KeyEvent;

import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.event.EventsProbe;
import com.evbetia.player.host.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A code typed into the viewer with the remote-event prefix: the stand-in's event data and event. */
@RunWith(RobolectricTestRunner.class)
public class RemoteEventsProviderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aTypedCodeBringsItsEventDataToThePropertiesAndPlaysItsEvent() throws Exception {
        // The path remoteevents/B1.json is the one that the typed code B1 is expected to fetch.
        new File(tmp.getRoot(), "remoteevents").mkdirs();
        Files.write(new File(tmp.getRoot(), "remoteevents/B1.json").toPath(),
                "{\"event\":\"REMOTE:SCAN\",\"event_data\":{\"visitor\":\"Bob\"}}".getBytes(StandardCharsets.UTF_8));
        try (StandInServer server = new StandInServer(tmp.getRoot())) {
            Map<String, Object> settings = new HashMap<>();
            settings.put("serverConfiguration", server.url() + ";" + server.url());
            settings.put("useRfIdReader", true);
            settings.put("useRemoteEventsIntegration", true);
            // Codes starting with B are meant to go to the server rather than be taken as plain
            // reader input.
            settings.put("iotRemoteEventPrefix", "B");
            // rfid.cnt is registered for RFID:B2, so the B2 step can show that an unknown code is
            // not passed on as a reader event.
            EventsProbe probe = new EventsProbe(settings, EventsProbe.item("remote.cnt", "REMOTE:SCAN"), EventsProbe.item("rfid.cnt", "RFID:B2"));
            ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class).setup().get();
            // Set again after the viewer is built, so triggers reach the probe whatever presenter
            // the viewer's setup installed.
            EventsHandler.getInstance().setPlaylistPresenter(probe);

            EventsProbe.type(viewer, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_ENTER);
            assertEquals("remote.cnt", probe.awaitTrigger(5000).getPlaylistItem().getCreativeKey());
            assertEquals("Bob", probe.property("visitor"));
            // a code the server does not know plays nothing, not even as a reader input
            EventsProbe.type(viewer, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_ENTER);
            // B2 has no file on the server, so one second passes with no trigger from either item.
            assertNull(probe.awaitTrigger(1000));
        }
    }
}
