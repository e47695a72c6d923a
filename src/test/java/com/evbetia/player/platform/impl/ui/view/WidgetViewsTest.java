/*
 * Drives single platform views under Robolectric without a full viewer, each built from the shared
 * application context. The tests cover a YoutubeView's error listener, the JavaScript objects that
 * YoutubeWebView and WebVideoPageView add to their web views, and WebpageView's layer type set
 * through its page bridge. They also cover RollingTextOldPresenter's text swap at a cycle end. The
 * tests reach package-visible members (the inner listener, webView, onCycleEndListener) directly.
 * The ticker test judges whether a marquee runs by sampling its child's animation at two times
 * through moves().
 */
package com.evbetia.player.platform.impl.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.evbetia.player.model.widget.base.GsonContentAdapter;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextFormatData;
import com.evbetia.player.platform.impl.ui.bridge.ContainerViewBridge;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.ui.graphics.PointF;
import com.google.android.youtube.player.YouTubePlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The platform views behind the web, YouTube and ticker widgets. */
@RunWith(RobolectricTestRunner.class)
public class WidgetViewsTest {

    /**
     * One application context from Robolectric is shared by every view these tests build.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A reason with its own message shows that message only, and is not retried as a network error. */
    @Test
    public void youtubeErrorShowsItsOwnMessageOnly() {
        YoutubeView view = new YoutubeView(context, "abc");
        List<String> shown = new ArrayList<>();
        view.setErrorListener(shown::add);
        // The listener is an inner class, so it is created on the view; the list must then hold
        // exactly the single message for NOT_PLAYABLE.
        view.new PlayerStateChangeListener().onError(YouTubePlayer.ErrorReason.NOT_PLAYABLE);
        assertEquals(List.of("Content is not playable"), shown);
    }

    /** Pages reach the objects the views expose to them only through methods marked for JavaScript. */
    @Test
    public void javascriptBridgesAreCallableFromThePage() throws Exception {
        YoutubeWebView youtube = new YoutubeWebView(context, "abc");
        // onPageStarted is called by hand with the asset page URL, and the host object is expected
        // to be registered by the time it returns.
        youtube.onPageStarted("file:///android_asset/widget/youtube/YoutubeVideoPage.html?videoId=abc");
        WebVideoPageView video = new WebVideoPageView(context, false);
        // The video view first loads its URL, then gets the matching onPageStarted, after which
        // its page handler is looked up.
        video.loadUrl("http://127.0.0.1/video.html");
        video.onPageStarted("http://127.0.0.1/video.html");

        // Robolectric's WebView shadow keeps each object added as a JavaScript interface under its
        // name, so the test fetches them by the names the pages use.
        Object host = shadowOf(youtube.webView).getJavascriptInterface("playerHost");
        Object pageHandler = shadowOf(video.webView).getJavascriptInterface("nvPageHandler");
        // getMethod finds only public methods, so a missing one fails with NoSuchMethodException;
        // the method's text names the failing one in the assertion message.
        for (Method m : new Method[] {method(host, "isChromeOS"), method(host, "isAndroid"), method(pageHandler, "update", String.class, String.class)}) {
            assertTrue(m.toString(), m.isAnnotationPresent(JavascriptInterface.class));
        }
    }

    /**
     * Looks up a public method by name and exact parameter types on the bridge's runtime class,
     * e.g. update(String, String) on the page handler.
     */
    private static Method method(Object bridge, String name, Class<?>... parameters) throws NoSuchMethodException {
        return bridge.getClass().getMethod(name, parameters);
    }

    /**
     * Switching the bridge's hardware layer off must leave the web view with a software layer, not
     * LAYER_TYPE_NONE.
     */
    @Test
    public void hardwareLayerAskedForIsHardware() {
        WebpageView view = new WebpageView(context);
        view.getWebPageBridge().setEnableHardwareLayer(true);
        assertEquals(View.LAYER_TYPE_HARDWARE, view.webView.getLayerType());
        view.getWebPageBridge().setEnableHardwareLayer(false);
        assertEquals(View.LAYER_TYPE_SOFTWARE, view.webView.getLayerType());
    }

    /** New text comes in at a cycle end; a running ticker keeps running with it, a paused one stays paused. */
    @Test
    public void oldTickerKeepsItsPauseStateOverATextSwap() {
        // The format is parsed with the widget content Gson, so it passes through the same
        // adapters as served content.
        RollingTextFormatData format = GsonContentAdapter.WIDGET_CONTENT_GSON.fromJson("{\"speed\":10,\"direction\":\"left\"}", RollingTextFormatData.class);
        ContainerViewBridge container = new ContainerViewBridge(new FrameLayout(context));
        RollingTextOldPresenter presenter = new RollingTextOldPresenter(container, "first", 400, 50, new PointF(1, 1),
                new FrameLayout.LayoutParams(400, 50), format);
        // The presenter's view is a ViewBridge around the RollingTextView, whose first child
        // carries the scrolling animation.
        RollingTextView marquee = (RollingTextView) ((ViewBridge) presenter.getView()).getView();

        presenter.resume();
        presenter.updateText("second");
        // Calling the cycle-end listener directly ends a pass without waiting for the animation,
        // which is where the queued text is put in.
        marquee.onCycleEndListener.onCycleEnd(marquee);
        assertTrue(moves(marquee));

        presenter.pause();
        presenter.updateText("third");
        marquee.onCycleEndListener.onCycleEnd(marquee);
        assertFalse(moves(marquee));
    }

    /**
     * Builds the animation for a 1000x50 child in a 400x50 parent and samples it at 1000 ms and
     * 1500 ms. It compares the translate-x entry (index 2 of the 3x3 matrix values) of the two
     * samples. A running scroll gives two offsets; a paused one gives the same offset twice.
     */
    private static boolean moves(RollingTextView marquee) {
        Animation animation = marquee.getChildAt(0).getAnimation();
        animation.initialize(1000, 50, 400, 50);
        Transformation t = new Transformation();
        float[] a = new float[9], b = new float[9];
        animation.getTransformation(1000, t);
        t.getMatrix().getValues(a);
        animation.getTransformation(1500, t);
        t.getMatrix().getValues(b);
        return a[2] != b[2];
    }
}
