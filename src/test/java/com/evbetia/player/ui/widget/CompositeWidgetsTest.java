/*
 * Plays composite creatives end to end through ViewerRun, given a root folder and widget JSON
 * built by w(), or a creative written to creatives/c.cnt by the test itself. The test then queries
 * the run with waitForText, waitFor, views and tap. Each test places its widgets at separate
 * positions on a 1920-wide screen and checks what the viewer shows: formatted texts, clocks and
 * countdowns, tickers, images and video players, slideshows, groups and shapes, touch actions,
 * web-based players, and streaming and capture players. Creatives that need the local server's
 * address are written after the ViewerRun exists and before start(). One test draws a
 * LinearGradientFill straight into a bitmap, and png() makes the small solid image used as media.
 */
package com.evbetia.player.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.PixelFormat;
import android.graphics.drawable.shapes.RectShape;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.evbetia.player.model.graphics.GradientEntry;
import com.evbetia.player.model.graphics.LinearGradientData;
import com.evbetia.player.platform.impl.ui.view.FileImageView;
import com.evbetia.player.platform.impl.ui.view.RollingTextView;
import com.evbetia.player.platform.impl.ui.view.capture.CameraCaptureView;
import com.evbetia.player.platform.impl.ui.view.graphics.LinearGradientFill;
import com.evbetia.player.platform.impl.ui.view.video.VideoPlayerView;
import com.evbetia.player.platform.impl.ui.view.view.KalturaPlayerView;
import com.evbetia.player.platform.impl.ui.view.view.KalturaPlaylistPlayerView;
import com.google.android.youtube.player.YouTubePlayerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

/** Composite creatives served by the stand-in, played by the viewer: each widget type shows its content. */
@RunWith(RobolectricTestRunner.class)
public class CompositeWidgetsTest {

    /**
     * A fresh folder per test; creatives, media files and received events are all read and written
     * under it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds one widget object as JSON text from type, id and bounds, then appends the extra
     * fields after a comma unless more is empty. For example, w("::TextPlayerVO", 1, 0, 0, 900,
     * 80, "") gives
     * {"objectType":"::TextPlayerVO","widgetId":1,"left":0,"top":0,"width":900,"height":80}.
     * Values are inserted without escaping.
     */
    static String w(String type, int id, int left, int top, int width, int height, String more) {
        return "{\"objectType\":\"" + type + "\",\"widgetId\":" + id + ",\"left\":" + left + ",\"top\":" + top + ",\"width\":" + width
                + ",\"height\":" + height + (more.isEmpty() ? "" : "," + more) + "}";
    }

    /**
     * Shared text format spliced in as a field; replacing 40 with 80 gives the same format at a
     * larger size, since 40 occurs only as the font size.
     */
    static final String FORMAT = "\"textFormat\":{\"fontFamily\":\"Arial\",\"fontSize\":40,\"textColor\":0,\"textAlign\":\"left\"}";

    @Test
    public void textClockCountdownTickerAndUnknownTypeShowTheirTexts() throws Exception {
        // Two spans with different styles; the widget's plain text is empty and the flow goes
        // Base64-encoded in textFormatSettings, so the shown text Formatted flow can only come
        // from the flow.
        String flow = "<TextFlow fontSize=\"40\"><p><span fontWeight=\"bold\">Formatted </span><span color=\"#FF0000\">flow</span></p></TextFlow>";
        // Separator and unit labels that turn a d hh:mm:ss pattern into texts such as 2d:01h:00m:.
        String labels = "\"separatorChar\":\":\",\"daysLabel\":\"d\",\"hoursLabel\":\"h\",\"minutesLabel\":\"m\",\"secondsLabel\":\"s\"";
        // All seven widgets go into one creative, joined by commas; the unknown type has no extra
        // fields.
        try (ViewerRun run = new ViewerRun(tmp.getRoot(), String.join(",",
                w("::TextPlayerVO", 1, 0, 0, 900, 80, "\"text\":\"Plain text\"," + FORMAT),
                w("::TextPlayerVO", 2, 0, 100, 900, 80, "\"text\":\"\"," + FORMAT + ",\"textFormatSettings\":\""
                        + Base64.getEncoder().encodeToString(flow.getBytes("UTF-8")) + "\""),
                w("::ClockPlayerVO", 3, 1000, 0, 400, 80, "\"text\":\"'clock' HH:mm:ss\"," + FORMAT),
                w("::CountdownPlayerVO", 4, 1000, 100, 800, 80, "\"text\":\"d hh:mm:ss\"," + FORMAT
                        + ",\"type\":\"countdown\",\"eventDate\":" + (System.currentTimeMillis() + 2 * 86400000L + 3600000L + 30000L) + "," + labels),
                w("::CountdownPlayerVO", 5, 1000, 200, 800, 80, "\"text\":\"d hh\"," + FORMAT
                        + ",\"type\":\"countup\",\"eventDate\":" + (System.currentTimeMillis() - 86400000L - 3 * 3600000L - 60000L) + "," + labels),
                w("::TickerPlayerVO", 6, 0, 980, 1920, 100, "\"textEntries\":{\"entries\":[{\"title\":\"News\",\"text\":\"first entry\"}]},"
                        + "\"rollingTextFormat\":{\"titleFormat\":{\"fontSize\":40},\"textFormat\":{\"fontSize\":40},\"direction\":\"left\",\"speed\":100}"),
                w("::NoSuchPlayerVO", 7, 0, 500, 900, 200, "")), null).start()) {
            run.waitForText("Plain text");
            run.waitForText("Formatted flow");
            // The quoted word clock stays literal, so only the time part becomes two-digit
            // numbers.
            assertTrue(run.waitForText("clock ").getText().toString().matches("clock \\d\\d:\\d\\d:\\d\\d"));
            // The event is 2*86400000 + 3600000 + 30000 ms ahead: 2 days, 1 hour, 0 minutes and 30
            // seconds. The seconds change while waiting, so only the prefix up to the minutes is
            // matched.
            run.waitForText("2d:01h:00m:");
            // The count-up started 86400000 + 3*3600000 + 60000 ms ago: 1 day, 3 hours and 1
            // minute. The d hh pattern drops the minute, leaving exactly 1d:03h.
            assertEquals("1d:03h", run.waitForText("1d:").getText().toString());
            // The single entry's title and text appear in the ticker's first child joined by one
            // space; trim drops padding around them.
            RollingTextView ticker = (RollingTextView) run.waitFor("ticker", v -> v instanceof RollingTextView);
            // The text must begin with the sign itself, so no other content may come before the
            // message.
            assertEquals("News first entry", ((TextView) ticker.getChildAt(0)).getText().toString().trim());
            // an unknown type shows the upgrade message, with nothing before it
            assertEquals("\u26A0 Unsupported element 'NoSuch', \nplease upgrade player", run.waitForText("Unsupported").getText().toString());
        }
    }

    /** A text format with a size but no font family gets Arial and keeps its size. */
    @Test
    public void textWithoutFontFamilyKeepsItsFontSize() throws Exception {
        try (ViewerRun run = new ViewerRun(tmp.getRoot(), String.join(",",
                w("::TextPlayerVO", 1, 0, 0, 900, 120, "\"text\":\"With family\"," + FORMAT.replace("40", "80")),
                w("::TextPlayerVO", 2, 0, 200, 900, 120, "\"text\":\"Without family\",\"textFormat\":{\"fontSize\":80,\"textColor\":0}")), null).start()) {
            // Both texts have size 80; their pixel sizes must agree within 0.01.
            assertEquals(run.waitForText("With family").getTextSize(), run.waitForText("Without family").getTextSize(), 0.01f);
        }
    }

    /** The text flow's own attributes (here its vertical alignment) stay the widget's format after the parse. */
    @Test
    public void textFlowKeepsItsRootFormat() throws Exception {
        String flow = "<TextFlow fontSize=\"40\" verticalAlign=\"bottom\"><p><span>Bottom flow</span></p></TextFlow>";
        try (ViewerRun run = new ViewerRun(tmp.getRoot(), w("::TextPlayerVO", 1, 0, 0, 900, 300, "\"text\":\"\"," + FORMAT
                + ",\"textFormatSettings\":\"" + Base64.getEncoder().encodeToString(flow.getBytes("UTF-8")) + "\""), null).start()) {
            // Only the vertical gravity bits are compared, so the horizontal alignment does not
            // affect the check.
            assertEquals(Gravity.BOTTOM, run.waitForText("Bottom flow").getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
        }
    }

    @Test
    public void photoWebImageDataImageVideoAndWebVideoShowTheirMedia() throws Exception {
        // The media folder holds the files named by mediaKey. dataSize gives each file's length,
        // and the video is 64 zero bytes that are never decoded.
        java.io.File media = tmp.newFolder("media");
        byte[] png = png();
        java.nio.file.Files.write(new java.io.File(media, "p.png").toPath(), png);
        java.nio.file.Files.write(new java.io.File(media, "v.mp4").toPath(), new byte[64]);
        // The creative starts empty and is written after the server exists, because the web image
        // and web video URLs carry its address.
        try (ViewerRun run = new ViewerRun(tmp.getRoot(), "", null)) {
            String base = run.server.url() + "PlayerBackend/creative/get/";
            ViewerRun.write(new java.io.File(tmp.getRoot(), "creatives/c.cnt"), ViewerRun.ROOT_START + String.join(",",
                    w("::PhotoPlayerVO", 1, 0, 0, 300, 200, "\"mediaKey\":\"p.png\",\"dataSize\":" + png.length),
                    w("::WebImagePlayerVO", 2, 300, 0, 300, 200, "\"imageUrl\":\"" + base + "p.png\""),
                    w("::WebImagePlayerVO", 3, 600, 0, 300, 200, "\"imageUrl\":\"data:image/png;base64," + Base64.getEncoder().encodeToString(png) + "\""),
                    w("::VideoPlayerVO", 4, 0, 300, 300, 200, "\"mediaKey\":\"v.mp4\",\"dataSize\":64"),
                    w("::WebVideoPlayerVO", 5, 300, 300, 300, 200, "\"videoUrl\":\"" + base + "v.mp4\"")) + "]}");
            run.start();
            // Three rounds, each needing more bitmap-backed FileImageViews than the round index.
            // After the last round, the file photo, the served PNG and the data-URL image must all
            // have decoded.
            for (int i = 0; i < 3; i++) {
                // A copy of i, as a lambda can capture only effectively final locals.
                int n = i;
                run.waitFor("image " + i, v -> v instanceof FileImageView && run.views().stream().filter(x -> x instanceof FileImageView
                        && ((FileImageView) x).getDrawable() instanceof BitmapDrawable).count() > n);
            }
            // The file video and the web video must each end up in a VideoPlayerView.
            run.waitFor("two video players", v -> run.views().stream().filter(x -> x instanceof VideoPlayerView).count() == 2);
        }
    }

    @Test
    public void slideshowRotatesAndGroupAndEveryShapeShow() throws Exception {
        // Eighteen shape ids, each drawn once.
        String[] shapes = {"box", "square", "triangleUp", "triangleDown", "triangleLeft", "triangleRight", "oval", "circle", "line", "lineLeft",
                "lineTop", "lineBottom", "rightArrow", "leftArrow", "downArrow", "upArrow", "circarrowleftdown", "circarrowrightdown"};
        // Fills cycle with i % 3 and strokes with i % 2, so every fill and stroke kind meets
        // several shapes.
        String[] fills = {"{\"objectType\":\"SolidColor\",\"color\":13382451,\"alpha\":1}",
                "{\"objectType\":\"LinearGradient\",\"rotation\":90,\"entries\":[{\"color\":16711680,\"ratio\":0},{\"color\":255,\"ratio\":255}]}",
                "{\"objectType\":\"RadialGradient\",\"entries\":[{\"color\":16776960,\"ratio\":0},{\"color\":34816,\"ratio\":255}]}"};
        String[] strokes = {"{\"objectType\":\"SolidColorStroke\",\"color\":0,\"weight\":4}",
                "{\"objectType\":\"SolidColorDash\",\"color\":170,\"weight\":4,\"dash\":10,\"gap\":6}"};
        StringBuilder children = new StringBuilder(String.join(",",
                w("::SlideshowPlayerVO", 1, 0, 0, 600, 300, "\"shuffle\":false,\"children\":["
                        + w("::TextPlayerVO", 11, 0, 0, 600, 300, "\"text\":\"Slide one\",\"timelineDuration\":3," + FORMAT) + ","
                        + w("::TextPlayerVO", 12, 0, 0, 600, 300, "\"text\":\"Slide two\",\"timelineDuration\":3," + FORMAT) + "]"),
                w("::GroupPlayerVO", 2, 700, 0, 600, 300, "\"children\":[" + w("::TextPlayerVO", 21, 0, 0, 600, 100, "\"text\":\"Group text\"," + FORMAT) + "]")));
        for (int i = 0; i < shapes.length; i++) {
            // Nine shapes to a row, 200 px apart, from y 400; i = 9 starts the second row at x 0,
            // y 600.
            children.append(",").append(w("::ShapePlayerVO", 30 + i, (i % 9) * 200, 400 + (i / 9) * 200, 180, 180, "\"shapeData\":{\"shapeId\":\""
                    + shapes[i] + "\"},\"backgroundFill\":" + fills[i % 3] + ",\"frameStroke\":" + strokes[i % 2]));
        }
        // Slides last 3 s each with shuffle off, so both slide texts appear in turn. Afterwards,
        // exactly as many views as there are shapes must have a layered background with a nonzero
        // width.
        try (ViewerRun run = new ViewerRun(tmp.getRoot(), children.toString(), null).start()) {
            run.waitForText("Group text");
            run.waitForText("Slide one");
            run.waitForText("Slide two");
            // each shape draws its fill and stroke as one layered background
            assertEquals(shapes.length, run.views().stream().filter(v -> v.getBackground() instanceof LayerDrawable
                    && v.getBackground().getBounds().width() > 0).count());
        }
    }

    @Test
    public void touchWidgetActionsRun() throws Exception {
        // The creative is written later, because the action fields need the server's port and URL.
        try (ViewerRun run = new ViewerRun(tmp.getRoot(), "", "")) {
            // Each row is a label and the action's fields; when the fields already start with an
            // action key, the label is free to be descriptive.
            String[][] actions = {
                    {"slideshowNext", "\"targetSlideshowId\":\"ss\""},
                    {"slideshowPrevious", "\"targetSlideshowId\":\"ss\""},
                    {"next of the rotating one", "\"action\":\"slideshowNext\",\"targetSlideshowId\":\"ss2\""},
                    {"sendEvent", "\"event\":{\"playerIps\":[\"127.0.0.1\"],\"playerPort\":\"" + run.server.port
                            + "\",\"eventName\":\"touched\",\"eventData\":[{\"button\":\"b1\"}]}"},
                    {"openApplication", "\"application\":{\"applicationName\":\"" + RuntimeEnvironment.getApplication().getPackageName()
                            + "\",\"additionalParameters\":[{\"key\":\"from\",\"value\":\"touch\"}]}"},
                    {"openWebpage", "\"webPopup\":{\"url\":\"" + run.server.url() + "page.html\",\"dismissDelay\":60,"
                            + "\"titleBar\":{\"caption\":\"Popup title\",\"closeButton\":true}}"},
                    {"creative", "\"targetCreativeKey\":\"target.cnt\""}};
            // Slideshow ss has three 60 s slides, so within the test it changes only on taps; ss2
            // has no durations and rotates by itself.
            StringBuilder children = new StringBuilder(w("::SlideshowPlayerVO", 1, 0, 0, 900, 300, "\"modelId\":\"ss\",\"children\":["
                    + w("::TextPlayerVO", 11, 0, 0, 900, 300, "\"text\":\"Slide one\",\"timelineDuration\":60," + FORMAT) + ","
                    + w("::TextPlayerVO", 12, 0, 0, 900, 300, "\"text\":\"Slide two\",\"timelineDuration\":60," + FORMAT) + ","
                    + w("::TextPlayerVO", 13, 0, 0, 900, 300, "\"text\":\"Slide three\",\"timelineDuration\":60," + FORMAT) + "]"));
            children.append(",").append(w("::SlideshowPlayerVO", 2, 1000, 0, 900, 300, "\"modelId\":\"ss2\",\"children\":["
                    + w("::TextPlayerVO", 14, 0, 0, 900, 300, "\"text\":\"Rotating A\"," + FORMAT) + ","
                    + w("::TextPlayerVO", 15, 0, 0, 900, 300, "\"text\":\"Rotating B\"," + FORMAT) + "]"));
            // Each action gets a text label and a touch widget on the same 250x200 box, 270 px
            // apart along y 700, so tapping the label's text lands on the touch area above it.
            for (int i = 0; i < actions.length; i++) {
                children.append(",").append(w("::TextPlayerVO", 20 + i, i * 270, 700, 250, 200, "\"text\":\"" + actions[i][0] + "\"," + FORMAT));
                children.append(",").append(w("::TouchPlayerVO", 30 + i, i * 270, 700, 250, 200, (actions[i][1].startsWith("\"action")
                        ? "" : "\"action\":\"" + actions[i][0] + "\",") + actions[i][1]));
            }
            ViewerRun.write(new File(tmp.getRoot(), "creatives/c.cnt"), ViewerRun.ROOT_START + children + "]}");
            ViewerRun.write(new File(tmp.getRoot(), "creatives/target.cnt"), ViewerRun.ROOT_START
                    + w("::TextPlayerVO", 1, 0, 0, 900, 100, "\"text\":\"Target creative\"," + FORMAT) + "]}");
            // taps on a slideshow that also rotates by itself (3 s a slide)
            run.start().waitForText("Rotating A");
            // Four taps 1.5 s apart while the slideshow also advances on its own; nothing is
            // asserted, but the later steps depend on the viewer still running.
            for (int i = 0; i < 4; i++) {
                run.tap("next of the rotating one");
                run.idle(1500);
            }

            // next, previous and next
            run.waitForText("Slide one");
            run.tap("slideshowNext");
            run.waitForText("Slide two");
            // The 1 s idles keep each tap apart from the slide change before it.
            run.idle(1000);
            run.tap("slideshowPrevious");
            run.waitForText("Slide one");
            run.idle(1000);
            run.tap("slideshowNext");
            run.waitForText("Slide two");

            run.tap("sendEvent");
            // The sent event is expected under the root as events/received/1.json; the loop polls
            // up to 100 times, 50 ms apart.
            File received = new File(tmp.getRoot(), "events/received/1.json");
            for (int i = 0; i < 100 && !received.exists(); i++) run.idle(50);
            // The body must match exactly, key order and spacing included.
            assertEquals("{\"eventData\": [{\"button\": \"b1\"}], \"eventName\": \"touched\"}",
                    new String(Files.readAllBytes(received.toPath()), StandardCharsets.UTF_8));

            run.tap("openApplication");
            // Robolectric records started activities instead of launching them; the from=touch
            // parameter must arrive as an intent extra.
            Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("touch", launched.getStringExtra("from"));

            run.tap("openWebpage");
            TextView caption = run.waitForText("Popup title");
            // the filler between caption and close button takes the bar's free width
            View close = run.waitForText("\u274C");
            // The close button's right edge equals its parent's width, so the filler pushed it to
            // the bar's right end.
            assertEquals(((View) close.getParent()).getWidth(), close.getRight());
            run.tap("\u274C");
            // Passes once the caption view is no longer shown after the close tap.
            run.waitFor("popup closed", v -> !caption.isShown());

            // The creative action must switch the player to target.cnt, whose only text then
            // appears.
            run.tap("creative");
            run.waitForText("Target creative");
        }
    }

    @Test
    public void webpageUstreamPollAndYoutubePageLoadTheirUrls() throws Exception {
        try (ViewerRun run = new ViewerRun(tmp.getRoot(), String.join(",",
                w("::WebPagePlayerVO", 1, 0, 0, 600, 300, "\"url\":\"http://127.0.0.1:1/page.html\""),
                w("::UstreamPlayerVO", 2, 600, 0, 600, 300, "\"channelId\":\"123\""),
                w("::PollsPlayerVO", 3, 1200, 0, 600, 300, "\"url\":\"http://127.0.0.1:1/poll.html\""),
                w("::YouTubePlayerVO", 4, 0, 400, 600, 300, "\"videoId\":\"abc\"")), null)) {
            // Set before start to false; with it, the YouTube widget is expected to load the asset
            // page whose URL is checked below.
            run.prefs.put("disableYoutubeHTML5", false);
            run.start();
            // Port 1 on loopback: the URLs only have to be requested, not answered. The second URL
            // is built from channel 123 with autoplay on and controls and title off.
            for (String url : new String[] {"http://127.0.0.1:1/page.html", "http://www.ustream.tv/embed/123?autoplay=true&controls=false&showtitle=false",
                    "http://127.0.0.1:1/poll.html", "file:///android_asset/widget/youtube/YoutubeVideoPage.html?videoId=abc"}) {
                // The shadow's last loaded URL is the last one passed to loadUrl on that WebView.
                run.waitFor(url, v -> v instanceof WebView && url.equals(shadowOf((WebView) v).getLastLoadedUrl()));
            }
        }
    }

    @Test
    public void youtubeKalturaAndVideoCaptureShowTheirPlayers() throws Exception {
        // Registers back-facing camera 0 with Robolectric, matching the capture widget's source
        // "0".
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Shared opening of both player settings; each widget closes the three open objects after
        // its own id with }}}.
        String connection = "\"settings\":{\"options\":{\"connection\":{\"partnerId\":1234,";
        try (ViewerRun run = new ViewerRun(tmp.getRoot(), String.join(",",
                w("::YouTubePlayerVO", 1, 0, 0, 600, 300, "\"videoId\":\"abc\""),
                w("::KalturaPlayerVO", 2, 600, 0, 600, 300, connection + "\"entryId\":\"1_entry\"}}}"),
                w("::KalturaPlaylistPlayerVO", 3, 1200, 0, 600, 300, connection + "\"playlistId\":\"0_list\"}}}"),
                w("::VideoCapturePlayerVO", 4, 0, 400, 600, 300, "\"source\":\"0\",\"showDebugInfo\":true")), null).start()) {
            run.waitFor("YouTube player", v -> v instanceof YouTubePlayerView);
            run.waitFor("Kaltura entry", v -> v instanceof KalturaPlayerView && ((KalturaPlayerView) v).getChildCount() > 0);
            run.waitFor("Kaltura playlist", v -> v instanceof KalturaPlaylistPlayerView && ((KalturaPlaylistPlayerView) v).getChildCount() > 0);
            // The camera preview is the SurfaceView whose parent is the CameraCaptureView.
            SurfaceView preview = (SurfaceView) run.waitFor("camera preview", v -> v instanceof SurfaceView && v.getParent() instanceof CameraCaptureView);
            // the host's surface for the preview becomes ready
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
            // Each callback on the fake holder is told that the surface exists, then that it is
            // 600x300, in the order a real surface reports them.
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 600, 300);
            }
            // the capture status, in the debug box under its tool sign
            run.waitForText("\uD83D\uDEE0 ");
            // the entry is also prepared for offline play (the stand-in download manager refuses it)
            assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("onPrepared: 1_entry")));
        }
    }

    /** A gradient turned by -90 degrees runs from top to bottom, as one turned by 90 does. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gradientTurnedBackwardsRunsVertically() {
        // Two entries, with ratios 0 and 1 taken from the list size, turned by -90 degrees.
        LinearGradientData data = new LinearGradientData();
        data.rotation = -90;
        for (int color : new int[] {0xFF0000, 0x0000FF}) {
            GradientEntry entry = new GradientEntry();
            entry.color = color;
            entry.ratio = data.entries.size();
            data.entries.add(entry);
        }
        Drawable fill = new LinearGradientFill().createBackground(new RectShape(), data);
        // In a 100x100 bitmap, pixels 5 and 95 rows down the middle column must differ, which a
        // horizontal gradient could not give.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        fill.setBounds(0, 0, 100, 100);
        fill.draw(new Canvas(bitmap));
        assertNotEquals(bitmap.getPixel(50, 5), bitmap.getPixel(50, 95));
    }

    /**
     * Encodes an 8x6 bitmap filled with one opaque colour as PNG; the quality of 100 has no effect
     * on PNG.
     */
    public static byte[] png() {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 6, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF00AA00);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
