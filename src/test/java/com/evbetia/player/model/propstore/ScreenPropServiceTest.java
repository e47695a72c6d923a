/*
 * Builds a property file, a screen file and a click file in a temporary folder, serves them
 * through a local server, and checks what templates show when evaluated over a shared map of value
 * trees. The templates show the loaded values, a changed file after a screen poll, a remote
 * event's override and the click total. ScreenPropService and ClicksPropService fill the same map
 * the templates read, and the first test drives the order: update, poll headers, update again. The
 * smaller tests set one tree's JSON directly and check a single template function.
 */
package com.evbetia.player.model.propstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.EnvProfileConf;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.host.StandInServer;
import com.evbetia.player.model.script.TemplateEngine;
import com.evbetia.player.model.script.ValueTree;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: templates read the property store, the click counts and remote events, and follow their changes. */
@RunWith(RobolectricTestRunner.class)
public class ScreenPropServiceTest {

    /**
     * Gives each test a fresh folder; the first test writes the server's files under its root.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Four templates joined by bars, each calling one function on a shop property: price
     * formatting, a substring of the name, the sale end formatted in UTC, and a regex that turns
     * every digit run of the code into #.
     */
    private static final String TEXT = "${shop.price.price()}|${shop.name.substring(0,8)}|"
            + "${shop.saleEnds.formatTime('yyyy-MM-dd HH:mm','UTC')}|${shop.code.replaceRegex('[0-9]+','#')}";

    @Test
    public void templatesFollowThePropertyStoreRemoteEventsAndClicks() throws Exception {
        File root = tmp.getRoot();
        // Keeps the File so its modification time can be moved later; the price uses a comma as
        // decimal separator.
        File props = write(root, "props/shop/store1.json", "{\"price\":\"12,5\",\"name\":\"Espresso Grande\","
                + "\"saleEnds\":1767225600000,\"code\":\"SKU-12345-B7\",\"showPromo\":false}");
        write(root, "screens/T1.json", "{\"playlists\":[{\"playlistKey\":\"P\",\"playlistItems\":[]}]}");
        // The buy entry holds two counts, 3 and 4; the test later expects the template to show
        // their total, 7.
        write(root, "clicks/T1.json", "{\"buy\":[3,4]}");
        try (StandInServer server = new StandInServer(root)) {
            IAppContext ctx = AppContext.getInstance();
            ctx.initScreenServices();
            // Points the environment profile at the local server, giving its URL on both sides of
            // the semicolon in the preference string.
            ctx.getEnvConf().setProfileConf(EnvProfileConf.createFromPreference(server.url() + ";" + server.url()));
            Map<String, ValueTree> trees = new HashMap<>();
            // Both services get the same map, so templates reading it see the shop tree and the
            // CLICKS tree together.
            ScreenPropService service = new ScreenPropService(ctx, "T1", "shop", "store1", trees);
            // The instance isn't kept; the test relies on what its construction does with the
            // shared map.
            new ClicksPropService(ctx, "T1", trees);
            // Loads store1 before any template runs, so the first evaluation sees its values.
            service.performUpdate();

            // One-element array so the listener lambda can store the latest output.
            final String[] changed = new String[1];
            List<TemplateEngine.ITemplate> templates = new ArrayList<>();
            // With a listener given, later changes to the trees call it with the re-evaluated
            // output, as the assertions after each change show.
            TemplateEngine.TemplateEvalResult first = TemplateEngine.evaluateTemplate(TEXT, trees,
                    (template, result) -> changed[0] = result.output, templates);
            // Worked through: "12,5" gives 12.50, the first eight characters of "Espresso Grande"
            // are "Espresso", and "SKU-12345-B7" becomes "SKU-#-B#".
            assertEquals("12.50|Espresso|2026-01-01 00:00|SKU-#-B#", first.output);
            assertTrue(TemplateEngine.evaluateTemplate("${shop.skipCreativeIfNot('showPromo')}", trees, null, null).skipCreative);

            // the stand-in's data changes: the screen poll's Prop-* headers make the service fetch it again
            write(root, "props/shop/store1.json", "{\"price\":\"9.999\",\"name\":\"Espresso Grande\","
                    + "\"saleEnds\":1767225600000,\"code\":\"SKU-12345-B7\",\"showPromo\":true}");
            // Moves the modification time 5 seconds forward so the server can report the file as
            // changed even if the rewrite kept the old timestamp.
            props.setLastModified(props.lastModified() + 5000);
            HttpURLConnection screen = (HttpURLConnection) new URL(server.url() + "PlayerBackend/screen/playlistItems/T1").openConnection();
            service.addScreenHeaders(screen);
            assertEquals(200, screen.getResponseCode());
            // Order matters: headers are added before the request is sent, the response's headers
            // are read after the response code is fetched, and only then does performUpdate fetch
            // the new data.
            service.processScreenHeaders(screen);
            service.performUpdate();
            // "9.999" shows as 9.99, cut to two decimals rather than rounded up to 10.00.
            assertEquals("9.99|Espresso|2026-01-01 00:00|SKU-#-B#", changed[0]);
            assertFalse(TemplateEngine.evaluateTemplate("${shop.skipCreativeIfNot('showPromo')}", trees, null, null).skipCreative);

            // a remote event's JSON overrides a property
            JsonObject event = new JsonObject();
            event.addProperty("name", "Latte Macchiato");
            // The event's name overrides the stored one; the template is re-evaluated and its
            // substring takes the first eight characters of "Latte Macchiato".
            ctx.getRemoteEventPropertiesStore().onRemoteEventReceived(event);
            assertEquals("9.99|Latte Ma|2026-01-01 00:00|SKU-#-B#", changed[0]);

            String clicks = "";
            // The click total arrives without the test driving it, so the loop polls every 100 ms
            // and gives up after 100 tries, about ten seconds.
            for (int i = 0; i < 100 && !clicks.equals("7"); i++, Thread.sleep(100)) {
                clicks = TemplateEngine.evaluateTemplate("${CLICKS.buy}", trees, null, null).output;
            }
            assertEquals("7", clicks);
            // Stops the screen services while the server is still open, before try-with-resources
            // closes it.
            ctx.destroyScreenServices();
        }
    }

    /** A property date that doesn't parse is kept as the error the screen shows. */
    @Test
    public void badUpdateDateIsReported() {
        ScreenPropUpdateInfo info = new ScreenPropUpdateInfo(AppContext.getInstance(), "t");
        // Only the date argument matters here: "yesterday" isn't a date the parser accepts.
        info.invalidate("0123456789abcdef", "yesterday", null, null);
        assertTrue(info.resetError().startsWith("Error parsing property update date 'yesterday'"));
    }

    /** substring with only a start index runs to the end of the value. */
    @Test
    public void substringWithoutEndIndexRunsToTheEnd() {
        Map<String, ValueTree> trees = new HashMap<>();
        trees.put("shop", new ValueTree());
        trees.get("shop").setJson(JsonParser.parseString("{\"name\":\"Espresso Grande\"}"));
        // Index 9 of "Espresso Grande" is the G, so the rest is "Grande".
        assertEquals("Grande", TemplateEngine.evaluateTemplate("${shop.name.substring(9)}", trees, null, null).output);
    }

    /** Property data holding an empty list still loads. */
    @Test
    public void propertyDataWithAnEmptyListLoads() {
        Map<String, ValueTree> trees = new HashMap<>();
        trees.put("shop", new ValueTree());
        trees.get("shop").setJson(JsonParser.parseString("{\"tags\":[],\"name\":\"Espresso\"}"));
        assertEquals("Espresso", TemplateEngine.evaluateTemplate("${shop.name}", trees, null, null).output);
    }

    /** A property whose value is the text "false" skips the creative, as the boolean false does. */
    @Test
    public void skipCreativeIfNotSkipsOnTheTextFalse() {
        Map<String, ValueTree> trees = new HashMap<>();
        trees.put("shop", new ValueTree());
        trees.get("shop").setJson(JsonParser.parseString("{\"showPromo\":\"false\"}"));
        // The string "false" is treated like the boolean.
        assertTrue(TemplateEngine.evaluateTemplate("${shop.skipCreativeIfNot('showPromo')}", trees, null, null).skipCreative);
    }

    private static File write(File root, String path, String content) throws Exception {
        File file = new File(root, path);
        // Creates missing folders so nested paths such as props/shop work; Files.write replaces an
        // existing file, which the first test uses to change the data.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
