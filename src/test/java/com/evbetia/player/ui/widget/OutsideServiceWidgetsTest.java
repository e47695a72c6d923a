/*
 * Plays creatives whose widgets fetch from outside services: feeds, weather, a queue, an FTP
 * folder, tweets and ads. A local server or, for FTP, a separate Java process answers the fetches,
 * and the viewer's output is checked. Helpers write service files under the test root and make
 * solid-colour PNGs whose top-left pixel tells which image is shown. Another helper stores string
 * settings in the app's shared preferences before start(). Tests then wait for texts in TextViews
 * or rolling text, or for colours among the shown FileImageViews. The tweet test also sets JVM
 * HTTPS proxy and trust-store properties and clears them in finally.
 */
package com.evbetia.player.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.host.StandInServer;
import com.evbetia.player.platform.impl.ui.view.FileImageView;
import com.evbetia.player.platform.impl.ui.view.RollingTextView;
import com.evbetia.player.platform.impl.ui.view.video.VideoPlayerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The widgets that read outside services, in composite creatives played by the viewer, against the
 * stand-ins (stubs/server routes_feeds, routes_social, routes_ads, and the FTP stand-in).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OutsideServiceWidgetsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Opaque colours; each PNG is filled with one, so pixel (0, 0) of a shown bitmap tells which
     * file it came from.
     */
    static final int RED = 0xFFE03030, GREEN = 0xFF30C030, BLUE = 0xFF3030E0;

    /**
     * Every such widget sits at the origin at 900x500, for a test's main widget or for children
     * nested in another widget.
     */
    static String w(String type, int id, String more) {
        return CompositeWidgetsTest.w(type, id, 0, 0, 900, 500, more);
    }

    /**
     * Creates missing parent folders, then writes through ViewerRun.write.
     */
    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        ViewerRun.write(file, text);
    }

    /**
     * Encodes an 8x6 bitmap of one colour as PNG into the given file, creating its folders.
     */
    static void png(File file, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), out.toByteArray());
    }

    /**
     * commit() writes synchronously into the preferences file named by the app context, so the
     * value is stored before the viewer starts.
     */
    static void setting(String key, String value) {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(AndroidAppContext.getSharedPreferencesName(app), Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /** The colours of the images shown, in view order. */
    static List<Integer> shownColors(ViewerRun run) {
        // Only visible image views holding a bitmap count, so a hidden image or one not yet loaded
        // is left out.
        return run.views().stream().filter(v -> v instanceof FileImageView && v.isShown() && ((FileImageView) v).getDrawable() instanceof BitmapDrawable)
                .map(v -> ((BitmapDrawable) ((FileImageView) v).getDrawable()).getBitmap().getPixel(0, 0)).collect(java.util.stream.Collectors.toList());
    }

    static String rollingText(ViewerRun run) throws InterruptedException {
        // Waits for a RollingTextView whose first child has non-blank text, so an empty marquee
        // does not satisfy the wait.
        RollingTextView view = (RollingTextView) run.waitFor("rolling text", v -> v instanceof RollingTextView
                && ((TextView) ((RollingTextView) v).getChildAt(0)).getText().toString().trim().length() > 0);
        return ((TextView) view.getChildAt(0)).getText().toString();
    }

    @Test
    public void rssScrollShowsAnRssFeedAndRssGroupTheImagesOfAnAtomFeed() throws Exception {
        File root = tmp.getRoot();
        write(new File(root, "feeds/news.xml"), "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>News</title>"
                + "<item><title>Harbour reopens</title><description>On Monday.</description><guid>n1</guid><pubDate>Tue, 15 Dec 2026 09:45:00 GMT</pubDate></item>"
                + "<item><title>Library hours</title><description>Late on Thursdays.</description><guid>n2</guid></item></channel></rss>");
        try (ViewerRun run = new ViewerRun(root, "", null)) {
            String feeds = run.server.url() + "feeds/";
            // Written after the server exists, because the entry's media URL carries its address.
            write(new File(root, "feeds/photos.atom"), "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:media=\"http://search.yahoo.com/mrss/\">"
                    + "<title>Photos</title><entry><id>p1</id><title>Red</title><updated>2026-12-15T10:00:00Z</updated>"
                    + "<media:content url=\"" + feeds + "red.png\" medium=\"image\"/></entry></feed>");
            png(new File(root, "feeds/red.png"), RED);
            // The RSS widget takes title and excerpt from each item; the group's single child
            // renders the image field of the Atom entry.
            ViewerRun.write(new File(root, "creatives/c.cnt"), ViewerRun.ROOT_START + String.join(",",
                    CompositeWidgetsTest.w("::RssPlayerVO", 1, 0, 0, 1920, 200, "\"rssFormat\":{\"url\":\"" + feeds + "news.xml\",\"titleFields\":[\"title\"],"
                            + "\"textFields\":[\"excerpt\"]},\"rollingTextFormat\":{\"speed\":50,\"direction\":\"left\",\"titleFormat\":{\"fontSize\":40},\"textFormat\":{\"fontSize\":40}}"),
                    CompositeWidgetsTest.w("::RssGroupPlayerVO", 2, 0, 300, 900, 600, "\"url\":\"" + feeds + "photos.atom\",\"itemDuration\":5,\"children\":["
                            + w("...render::PhotoRenderPlayerVO", 21, "\"renderId\":\"image\"") + "]")) + "]}");
            run.start();
            String text = rollingText(run);
            // title and excerpt of each item, the items apart by the format's separator
            assertTrue(text, text.matches("(?s)\\s*Harbour reopens On Monday\\.\\W+Library hours Late on Thursdays\\.\\s*"));
            // Red appears only if the group read the media:content URL and downloaded that PNG.
            run.waitFor("the Atom entry's Media-RSS image", v -> shownColors(run).contains(RED));
        }
    }

    @Test
    public void weatherWidgetsShowTheirDayOfOneLocationsForecast() throws Exception {
        File root = tmp.getRoot();
        // Two days of forecast for one location; the first widget shows day +0 with clouds,
        // humidity and visibility, the second shows day +1 in Celsius only.
        write(new File(root, "weather/London.json"), "{\"location\":\"London\",\"days\":[{\"date\":\"2026-12-16\",\"code\":28,\"condition\":\"Cloudy\","
                + "\"temp_c\":8,\"humidity\":81,\"visibility_km\":10},{\"date\":\"2026-12-17\",\"code\":32,\"condition\":\"Sunny\",\"temp_c\":11,\"humidity\":60,\"visibility_km\":20}]}");
        // The icon file is named by the day's condition code and filled blue.
        png(new File(root, "weather/icons/28.png"), BLUE);
        String format = "\"textFormatForTitle\":{\"fontSize\":40},\"textFormatForContent\":{\"fontSize\":30},\"location\":{\"name\":\"London\"}";
        try (ViewerRun run = new ViewerRun(root, String.join(",",
                w("::WeatherPlayerVO", 1, format + ",\"date\":\"+0\",\"temperatureType\":\"celciusAndFahrenheit\",\"showClouds\":true,\"showHumidity\":true,\"showVisibility\":true"),
                CompositeWidgetsTest.w("::WeatherPlayerVO", 2, 960, 0, 900, 500, format + ",\"date\":\"+1\",\"temperatureType\":\"celcius\"")), null).start()) {
            // 8°C is 46.4°F, shown rounded as 46°F.
            run.waitForText("London\n8°C (46°F)");
            // 10 km is about 6.2 mi, shown as 6 mi.
            run.waitForText("Conditions: Cloudy\nHumidity: 81%\nVisibility: 10 km (6 mi)");
            // the second widget's day comes from the same download, which asked for both days
            run.waitForText("London, 2026-12-17\n11°C");
            run.waitFor("today's icon", v -> shownColors(run).contains(BLUE));
        }
    }

    @Test
    public void queueShowsTheNumberInServingAndFollowsItsChanges() throws Exception {
        File root = tmp.getRoot();
        // The queue's number is kept in this file, and the test rewrites it to move the queue on.
        File queue = new File(root, "queues/Q1.txt");
        write(queue, "17");
        try (ViewerRun run = new ViewerRun(root, w("::QueuePlayerVO", 1, "\"queueKey\":\"Q1\",\"text\":\"\"," + CompositeWidgetsTest.FORMAT), null)) {
            // Both settings go in after the run exists, since the server's port is known only
            // then, and before start so the widget reads them.
            setting("signage.queue.server", "http://127.0.0.1:" + run.server.port);
            setting("queueSyncFrequency", "1");
            run.start().waitFor("17", v -> v instanceof TextView && "17".equals(((TextView) v).getText().toString()));
            write(queue, "18");
            run.waitFor("18", v -> v instanceof TextView && "18".equals(((TextView) v).getText().toString()));
        }
    }

    @Test
    public void ftpFolderPlaysItsImagesAndVideosNewestFirst() throws Exception {
        // Two images and a video with set modification times, plus a text file that is not media
        // and must not play.
        File files = tmp.newFolder("ftp");
        png(new File(files, "a.png"), RED);
        png(new File(files, "b.png"), GREEN);
        write(new File(files, "c.mp4"), "not decoded here");
        write(new File(files, "notes.txt"), "not media");
        new File(files, "a.png").setLastModified(1_700_000_000_000L);
        new File(files, "b.png").setLastModified(1_700_000_300_000L);
        new File(files, "c.mp4").setLastModified(1_600_000_000_000L);
        // The FTP server runs in its own JVM on a free port, with passive port 0, user u and
        // password p, until its standard input closes; its output goes to ftp.log.
        int port = StandInServer.freePort();
        Process ftp = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "stubs/ftp/FtpStandIn.java", "--root", files.getPath(),
                "--port", String.valueOf(port), "--passive", "0", "--user", "u", "--password", "p", "--until-stdin-closes")
                .redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "ftp.log")).start();
        // The viewer gets its own root, so the FTP folder's files are not part of it.
        File site = tmp.newFolder("site");
        try (ViewerRun run = new ViewerRun(site, w("::FtpPlayerVO", 1, "\"host\":\"127.0.0.1:" + port + "\",\"user\":\"u\",\"password\":\"p\","
                + "\"directory\":\"/\",\"sortBy\":\"date\",\"itemDuration\":2"), null)) {
            // the FTP item keeps its own 10 s, then the next item plays
            write(new File(site, "creatives/next.cnt"), ViewerRun.ROOT_START + w("::TextPlayerVO", 1, "\"text\":\"Next item\"," + CompositeWidgetsTest.FORMAT) + "]}");
            // Screen S has one playlist: c.cnt for 10, then next.cnt for 60.
            write(new File(site, "screens/S.json"), "{\"name\":\"S\",\"playlists\":[{\"playlistKey\":\"P\",\"channelTime\":0,\"playlistItems\":["
                    + ViewerRun.item("c.cnt", "1", 10, null) + "," + ViewerRun.item("next.cnt", "2", 60, null) + "]}]}");
            // Waits until the FTP port accepts connections before the viewer starts.
            waitForPort(port);
            run.start();
            // newest first: b, then a, then the video
            run.waitFor("the newest image", v -> shownColors(run).equals(java.util.Arrays.asList(GREEN)));
            run.waitFor("the older image", v -> shownColors(run).equals(java.util.Arrays.asList(RED)));
            run.waitFor("the video", v -> v instanceof VideoPlayerView && v.isShown());
            run.waitForText("Next item");
        } finally {
            // Closing stdin lets the FTP process end by itself, and destroy() then stops it if it
            // is still running, also when the test failed.
            ftp.getOutputStream().close();
            ftp.destroy();
        }
    }

    /**
     * Tries a connection up to 200 times, 50 ms apart (about 10 s); the first success returns and
     * closes the socket, otherwise the test fails.
     */
    static void waitForPort(int port) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            try (java.net.Socket ignored = new java.net.Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("the FTP stand-in did not start");
    }

    @Test
    public void twitterScrollAndGroupShowTheTweetsOfTheApiTheyCall() throws Exception {
        File root = tmp.getRoot();
        // Each tweet file holds the author on the first line and the text on the second; t2.png is
        // t2's photo.
        write(new File(root, "social/twitter/t1.txt"), "cityhall\nRoad works on Main St #traffic");
        write(new File(root, "social/twitter/t2.txt"), "cityhall\nLibrary open late #events");
        png(new File(root, "social/twitter/t2.png"), GREEN);
        write(new File(root, "social/twitter/t3.txt"), "someone\nA walk in the park #events");
        write(new File(root, "social/tokens.json"), "{\"twitter\":{\"userId\":\"cityhall\",\"token\":\"t\"}}");
        // the stand-in answers api.twitter.com as the player's HTTPS proxy, with its own certificate
        File cert = new File(root, "cert.pem"), key = new File(root, "key.pem"), trust = new File(root, "trust.p12");
        // openssl creates a self-signed certificate and key for the API host name, valid for 2
        // days; any nonzero exit fails the test.
        Process openssl = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key.getPath(), "-out", cert.getPath(),
                "-days", "2", "-subj", "/CN=api.twitter.com", "-addext", "subjectAltName=DNS:api.twitter.com").redirectErrorStream(true).start();
        assertEquals(0, openssl.waitFor());
        // The certificate goes into a new PKCS12 trust store, which the JVM uses below so that
        // HTTPS calls accept the proxy's certificate.
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        try (FileInputStream in = new FileInputStream(cert)) {
            store.setCertificateEntry("stand-in", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        try (FileOutputStream out = new FileOutputStream(trust)) {
            store.store(out, "changeit".toCharArray());
        }
        String token = "\"tokenData\":{\"appId\":\"a\",\"token\":\"t\",\"expireTime\":1900000000,\"userId\":\"cityhall\"}";
        // A second server started with that certificate and key acts as the HTTPS proxy; it and
        // the run both close when the try ends.
        try (StandInServer proxy = new StandInServer(root, "--cert", cert.getPath(), "--key", key.getPath());
             ViewerRun run = new ViewerRun(root, String.join(",",
                     CompositeWidgetsTest.w("...twitter::TwitterScrollPlayerVO", 1, 0, 0, 1920, 200, "\"twitterData\":{\"query\":\"#events\",\"titleFields\":[\"user\"],"
                             + token + "},\"rollingTextFormat\":{\"speed\":50,\"direction\":\"left\",\"titleFormat\":{\"fontSize\":40},\"textFormat\":{\"fontSize\":40}}"),
                     CompositeWidgetsTest.w("...twitter::TwitterGroupPlayerVO", 2, 0, 300, 900, 600, "\"query\":\"\"," + token + ",\"children\":["
                             + w("...render::PhotoRenderPlayerVO", 21, "\"renderId\":\"image\"") + "]")), null)) {
            // Set before start so the viewer's HTTPS calls go through the proxy; finally clears
            // all four so later tests are not affected.
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(proxy.port));
            System.setProperty("javax.net.ssl.trustStore", trust.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            run.start();
            String text = rollingText(run);
            // The scroll's query is #events, so both #events tweets show with their user prefixed
            // by @, and the #traffic tweet is left out.
            assertTrue(text, text.contains("@someone A walk in the park #events") && text.contains("@cityhall Library open late #events"));
            assertTrue(text, !text.contains("#traffic"));
            // the group shows the token user's timeline, with the photo of its tweet
            run.waitFor("the tweet's photo", v -> shownColors(run).contains(GREEN));
        } finally {
            for (String p : new String[] {"https.proxyHost", "https.proxyPort", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"}) {
                System.clearProperty(p);
            }
        }
    }

    @Test
    public void serveAdShowsTheFetchedAdsInTurnAndHitsTheirImpressions() throws Exception {
        File root = tmp.getRoot();
        // Two ad images, red and green, in the network's folder next to its API key file.
        png(new File(root, "ads/town/a.png"), RED);
        png(new File(root, "ads/town/b.png"), GREEN);
        write(new File(root, "ads/town/api_key.txt"), "k");
        try (ViewerRun run = new ViewerRun(root, "", null)) {
            String url = run.server.url() + "ads/town/";
            // the ad slot takes turns with a text, as in a playlist
            ViewerRun.write(new File(root, "creatives/c.cnt"), ViewerRun.ROOT_START + w("::SlideshowPlayerVO", 1, "\"children\":["
                    + w("::ServeAdPlayerVO", 11, "\"providerData\":{\"vendor\":\"vistar\",\"fetchProtocol\":\"vistar\",\"fetchParams\":{\"url\":\"" + url + "ad\"},"
                    + "\"prefetchProtocol\":\"vistar\",\"prefetchParams\":{\"url\":\"" + url + "assets\"},"
                    + "\"configParams\":{\"networkId\":\"town\",\"apiKey\":\"k\",\"deviceId\":\"d\",\"venueId\":\"v\"}}") + ","
                    + w("::TextPlayerVO", 12, "\"text\":\"Between ads\",\"duration\":3," + CompositeWidgetsTest.FORMAT) + "]") + "]}");
            // The ad's fetch, prefetch and config parameters all point at the network's folder on
            // the local server.
            run.start();
            run.waitFor("the first ad", v -> shownColors(run).contains(RED));
            File impressions = new File(root, "ads/town/impressions.log");
            // Polls every 200 ms for up to 40 s, re-reading the impressions log until the second
            // ad's line appears.
            long end = System.currentTimeMillis() + 40000;
            String log = "";
            // The log must then start with a line for ad 1-a and then one for ad 2-b, each a
            // number followed by played; any lines may follow.
            while (System.currentTimeMillis() < end && !log.contains("played 2-b")) {
                run.idle(200);
                log = impressions.exists() ? new String(Files.readAllBytes(impressions.toPath()), StandardCharsets.UTF_8) : "";
            }
            // each ad is reported once it has played its length, and the next fetch brings the other ad
            assertTrue(log, log.matches("\\d+ played 1-a\n\\d+ played 2-b\n(.|\n)*"));
        }
    }
}
