/*
 * Serves two XML files from a temporary folder through a python3 camera program started with
 * EventsProbe.device, and points the external-camera settings at it. Each vendor's audience
 * provider then runs once, and the trigger it produces shows which audience group won. A second
 * test feeds each parser a count split by a character reference and checks that the pieces are
 * joined into 12.
 */
package com.evbetia.player.app.event.camera;

import static org.junit.Assert.assertEquals;

import com.evbetia.player.app.event.EventsProbe;
import com.evbetia.player.app.event.camera.seemetrix.SeemetrixAudienceProvider;
import com.evbetia.player.app.event.camera.seemetrix.SeemetrixParser;
import com.evbetia.player.app.event.camera.trumedia.TruMediaAudienceProvider;
import com.evbetia.player.app.event.camera.trumedia.TruMediaParser;
import com.evbetia.player.host.StandInServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The external camera (its stand-in answering XML files) drives the audience events of each vendor. */
@RunWith(RobolectricTestRunner.class)
public class HTTPAudienceProviderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds <tag><k1>v1</k1>...</tag> from name and value pairs, so counts("males", "youngs",
     * "2") gives <males><youngs>2</youngs></males>; an odd number of groups makes groups[i + 1] go
     * out of bounds.
     */
    static String counts(String tag, String... groups) {
        StringBuilder sb = new StringBuilder("<" + tag + ">");
        for (int i = 0; i < groups.length; i += 2) sb.append("<").append(groups[i]).append(">").append(groups[i + 1]).append("</").append(groups[i]).append(">");
        return sb.append("</").append(tag).append(">").toString();
    }

    @Test
    public void everyGroupTiedAtTheTopCountTriggersItsItem() throws Exception {
        // Seemetrix: young males 2 present + 1 viewing tie with 3 adult females; 1 senior female
        Files.write(new File(tmp.getRoot(), "index.xml").toPath(), ("<result><presence><total>6</total><detailed>"
                + counts("males", "youngs", "2") + counts("females", "adults", "3", "seniors", "1") + "</detailed></presence>"
                + "<viewers><detailed>" + counts("males", "youngs", "1") + "</detailed></viewers></result>").getBytes(StandardCharsets.UTF_8));
        // TruMedia: 2 senior males, 1 child female
        Files.write(new File(tmp.getRoot(), "promStatus.cgi.xml").toPath(), ("<PROM><Ad><Presence><General><Detailed>"
                + counts("Males", "Seniors", "2") + counts("Females", "Children", "1") + "</Detailed></General></Presence></Ad></PROM>")
                .getBytes(StandardCharsets.UTF_8));
        // The port is chosen before the program starts, so the same number goes to its --port
        // argument and to the externalCameraIP setting.
        int port = StandInServer.freePort();
        // device tries a TCP connect up to 100 times, 50 ms apart, and destroys the process and
        // throws if the port never opens.
        Process camera = EventsProbe.device(port, "stubs/camera/camera.py", "--root", tmp.getRoot().getPath(), "--port", String.valueOf(port));
        try {
            Map<String, Object> settings = new HashMap<>();
            settings.put("useExternalCamera", true);
            settings.put("externalCameraIP", "127.0.0.1:" + port);
            // Items exist only for adult and senior females in the index.xml file and for senior
            // males and child females in the promStatus.cgi.xml file, so only those groups can
            // trigger anything.
            EventsProbe probe = new EventsProbe(settings, EventsProbe.item("adult-female.cnt", "sx-adult-female"),
                    EventsProbe.item("senior-female.cnt", "sx-senior-female"), EventsProbe.item("senior-male.cnt", "tm-senior-male"),
                    EventsProbe.item("child-female.cnt", "tm-child-female"));

            // Young males reach 2 + 1 = 3 with the viewers counted in, tying adult females at 3.
            // No item is registered for young males, so adult-female.cnt is the trigger, and
            // senior females at 1 are below the top count.
            new SeemetrixAudienceProvider().run();
            assertEquals("adult-female.cnt", probe.awaitTrigger(0).getPlaylistItem().getCreativeKey());
            // Senior males at 2 beat child females at 1, so senior-male.cnt is the only expected
            // trigger.
            new TruMediaAudienceProvider().run();
            assertEquals("senior-male.cnt", probe.awaitTrigger(0).getPlaylistItem().getCreativeKey());
        } finally {
            // In finally, so the python process ends even when an assertion fails.
            camera.destroy();
        }
    }

    /** A count that reaches the parser in pieces (the text "1", then "2" from a character reference) is read as 12. */
    @Test
    public void aCountDeliveredInPiecesIsReadWhole() throws Exception {
        assertEquals(12, new SeemetrixParser().parse(new ByteArrayInputStream(("<result><presence><detailed>"
                + counts("females", "adults", "1&#50;") + "</detailed></presence></result>").getBytes(StandardCharsets.UTF_8))).presenceAdultFemales);
        // The same split count, read through the other parser's tag names into
        // presenceSeniorMales.
        assertEquals(12, new TruMediaParser().parse(new ByteArrayInputStream(("<PROM><Ad><Presence><General><Detailed>"
                + counts("Males", "Seniors", "1&#50;") + "</Detailed></General></Presence></Ad></PROM>").getBytes(StandardCharsets.UTF_8))).presenceSeniorMales);
    }
}
