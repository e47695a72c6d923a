/*
 * Shows a YouTube video through a bundled HTML page in a web view instead of the native player.
 * Calling start() on the bridge registers the playerHost JavaScript object and loads the asset
 * page with the URL-encoded video ID as its query parameter, and onPageStarted registers the
 * object again on each page start. Scripts on the page can ask the host object whether they run on
 * Chrome OS or Android.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.content.Context;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.ui.view.IWebPageView;
import com.evbetia.player.ui.view.IYoutubeView;
import com.evbetia.util.OsUtil;

public class YoutubeWebView extends WebpageView {

    /**
     * Methods marked with JavascriptInterface are the only ones page scripts can call on this
     * object.
     */
    public static class YoutubeHost {
        @JavascriptInterface
        public boolean isChromeOS() {
            return OsUtil.isChromeOS();
        }

        @JavascriptInterface
        public boolean isAndroid() {
            return OsUtil.isAndroid();
        }
    }

    YoutubeHost hostObj = new YoutubeHost();
    String videoId;

    public YoutubeWebView(Context context, String videoId) {
        super(context);
        this.videoId = videoId;
    }

    private void loadYoutube() {
        webView.addJavascriptInterface(hostObj, "playerHost");
        // The ID is URL-encoded, so an ID containing "&" or a space cannot add or break query
        // parameters.
        webView.loadUrl("file:///android_asset/widget/youtube/YoutubeVideoPage.html?videoId=" + Uri.encode(videoId));
    }

    @Override
    protected IWebPageView createWebPageBridge() {
        return new YoutubeWebViewBridge(this);
    }

    /**
     * The cast relies on createWebPageBridge below producing the page bridge.
     */
    public IYoutubeView getYouTubeViewBridge() {
        return (YoutubeWebViewBridge) super.getWebPageBridge();
    }

    @Override
    protected WebView createWebView(Context context) {
        setSoftwareLayer(false);
        return super.createWebView(context);
    }

    @Override
    protected void setupWebView(WebView wv) {
        super.setupWebView(wv);
        // Scripts in the file-based page may not make requests to other origins.
        wv.getSettings().setAllowUniversalAccessFromFileURLs(false);

    }

    @Override
    protected void onPageStarted(String url) {
        super.onPageStarted(url);
        if (webView != null) {
            AppContext.logger().trace(this, "onPageStarted, setting host object");
            // Registering again at each page start keeps playerHost available after the page
            // reloads or navigates.
            webView.addJavascriptInterface(hostObj, "playerHost");
        }
    }

    /**
     * Only videoId, start and the error listener differ from the web page bridge; start() loads
     * the page, and error listeners are ignored.
     */
    static class YoutubeWebViewBridge extends WebpageView.WebPageViewBridge implements IYoutubeView {

        YoutubeWebView view;
        public YoutubeWebViewBridge(YoutubeWebView view) {
            super(view);

            this.view = view;
        }

        @Override
        public String videoId() {
            return view.videoId;
        }

        @Override
        public void start() {
            view.loadYoutube();
        }

        @Override
        public void setErrorListener(YoutubeErrorListener errorListener) {
            // dummy
        }
    }
}
