/*
 * Serves an item file from a temporary folder over a local HTTP server and runs PricerProvider
 * once against it. The file links item 1001 to barcode 400638. EventsProbe carries the integration
 * settings and the screen properties, and barcode is set there before run. The provider's results
 * are then read from pricerItems in the same properties.
 */
package com.evbetia.player.app.store.pricer;

import static org.junit.Assert.assertEquals;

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
import org.robolectric.RobolectricTestRunner;

/** The items the pricer stand-in links to the screen's barcode reach the screen properties. */
@RunWith(RobolectricTestRunner.class)
public class PricerProviderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theItemsLinkedToTheBarcodeComeWithTheirPriceAndImage() throws Exception {
        new File(tmp.getRoot(), "pricer").mkdirs();
        // Written under the server's root folder before the server starts.
        Files.write(new File(tmp.getRoot(), "pricer/items.json").toPath(), ("{\"items\":[{\"itemId\":\"1001\",\"barcodes\":[\"400638\"],"
                + "\"properties\":{\"ItemName\":\"Apples\",\"Price\":\"249\",\"Box\":\"apples.png\"}}]}").getBytes(StandardCharsets.UTF_8));
        try (StandInServer server = new StandInServer(tmp.getRoot())) {
            String host = "http://127.0.0.1:" + server.port;
            Map<String, Object> settings = new HashMap<>();
            settings.put("usePricerIntegration", true);
            // The provider talks to the local server's address.
            settings.put("pricerIntegrationHost", host);
            EventsProbe probe = new EventsProbe(settings);
            // The provider looks items up by this barcode property.
            probe.properties.createChild("barcode").setValue("400638");

            // run is called once, directly, on the test thread.
            new PricerProvider(probe.appContext).run();
            assertEquals("Apples", probe.property("pricerItems.0.ItemName.value"));
            // A Price of 249 comes back split into amount 2 and divisbilityAmount 49.
            assertEquals("2", probe.property("pricerItems.0.Price.amount"));
            assertEquals("49", probe.property("pricerItems.0.Price.divisbilityAmount"));
            // The Box image name becomes a URL on the host under /WebInstoreUI/control/image/.
            assertEquals(host + "/WebInstoreUI/control/image/apples.png", probe.property("pricerItems.0.Box.imageUrl"));
        }
    }
}
