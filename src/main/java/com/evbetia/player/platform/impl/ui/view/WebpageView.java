/*
 * Hosts a single WebView inside a FrameLayout and configures it from app preferences for
 * unattended page display: scrolling, rendering layer, user agent, caching, zoom and autoscroll.
 * The constructor builds the WebView through createWebView, which applies setupWebView and
 * attaches the WebpageViewClient and WebpageChromeClient, both of which call back into this view.
 * Other code drives the view through the IWebPageView bridge returned by getWebPageBridge, which
 * reads and writes this view's fields directly. Page-finished events flow from the client to
 * onPageFinished, which notifies the listener and may inject the autoscroll script; stop and then
 * destroy end the WebView's life.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.platform.impl.ui.bridge.RegionViewBridge;
import com.evbetia.player.ui.view.IWebPageView;
import com.evbetia.player.ui.view.IYoutubeView;
import com.evbetia.player.util.AssetUtil;

import java.io.File;
import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;

public class WebpageView extends FrameLayout {

    /**
     * Created once in the constructor via createView; set to null by destroy, after which any
     * method that uses it must not be called.
     */
    protected WebView webView;

    /**
     * Kept only so the bridge can report the value last passed to setDisableScrollbars.
     */
    private boolean disableScrollbars;

    /**
     * Read by setupWebView, which already ran inside the constructor, so changing it afterwards
     * does not alter the existing WebView's layer.
     */
    private boolean _setSoftwareLayer = true;

    protected String currentUrl = "";

    private  boolean enableTransitionIn;

    /**
     * Field initializers run after super(context) returns but before the constructor body, so an
     * override of createWebPageBridge runs before any subclass field is set and before webView
     * exists.
     */
    private IWebPageView viewBridge = createWebPageBridge();

    private IWebPageView.WebPageListener pageListener;
    /**
     * Starts true, so touches are intercepted and never reach the page until the bridge calls
     * setDisableEvents(false) or WebView debugging is on.
     */
    private boolean disableEvents = true;
    protected boolean isStopped = false;

    private String authLogin;
    private String authPassword;
    private boolean overlay = true;

    /**
     * Read once per instance at construction; later changes to the store are not seen by this
     * view.
     */
    boolean isWebViewDebugEnabled = AppContext.getInstance().getSharedStore().isWebViewDebugEnabled();
    /**
     * Static, so the user-agent log in onPageFinished happens at most once per process across all
     * instances.
     */
    private static boolean uaLogged;


    protected final boolean isTrace = AppContext.logger().isTrace(this);
    private  ConnectivityManager connectivityManager;

    public WebpageView(Context context) {
        super(context);
        createView(context);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Updated on every key event, every intercepted touch and every bridge loadUrl; stays 0 until
     * the first of these.
     */
    private long touchTimestamp;
    private void updateTouchTimestamp(){
        touchTimestamp = System.currentTimeMillis();
    }

    /**
     * Enabling scrollbars also switches them to inside-overlay style, undoing the outside-overlay
     * and left position set by setupWebView; disabling leaves the style as it is.
     */
    public void setDisableScrollbars(boolean disable) {
        this.disableScrollbars = disable;
        boolean val = ! disable;
        webView.setVerticalScrollBarEnabled(val);
        webView.setHorizontalScrollBarEnabled(val);
        webView.setScrollbarFadingEnabled(val);
        webView.setScrollContainer(val);
        if (!disable) {
            webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            webView.setVerticalScrollbarPosition(WebView.SCROLLBAR_POSITION_DEFAULT);
        }
    }

    protected IWebPageView createWebPageBridge() {
        return new WebPageViewBridge(this);
    }

    public IWebPageView getWebPageBridge() {
        return viewBridge;
    }

    public void setSoftwareLayer(boolean b) {
        _setSoftwareLayer = b;
    }

    public String getPageUrl() {
        return currentUrl;
    }

    /**
     * Asset text shared by all instances and loaded lazily on the first autoscroll injection.
     */
    static String autoscrollScript;

    /**
     * Order matters: the layer type and cache mode must be set before webView.loadUrl starts the
     * request.
     */
    public void loadUrl(String url) {
        // Depends only on the render-mode preference, not on the url; once hardware is set here,
        // later loads do not switch back to software.
        if (isHardwareForced(url)){
            webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        }
        if (AppContext.logger().isDebug(this)) AppContext.logger().debug(this.getClass().getSimpleName(), "Loading webpage url " + url);
        currentUrl = url;
        // With an active connection the normal cache rules apply; offline, LOAD_CACHE_ELSE_NETWORK
        // serves any cached copy even if expired, so previously seen pages can still display.
        if(connectivityManager.getActiveNetworkInfo() != null &&
                connectivityManager.getActiveNetworkInfo().isConnected()) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webView.loadUrl(url);

    }

    protected void createView(Context context) {
        removeAllViews();
        webView = createWebView(context);
        addView(webView);

    }

    /**
     * Also assigns the webView field before createView does; setupWebView must run before the
     * clients are attached because it reads settings that loads depend on.
     */
    protected WebView createWebView(Context context) {
        webView = new WebView(context);
        setupWebView(webView);
        webView.setWebChromeClient(createWebChromeClient());
        webView.setWebViewClient(createWebViewClient());

        // Fixed 320x200 size until setLayoutParams on this view copies the real width and height
        // onto the WebView.
        LayoutParams vlp = new LayoutParams(320,200);
        webView.setLayoutParams(vlp);
        return webView;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Children still receive the key event, but false is always returned so the parent treats
        // it as unhandled.
        updateTouchTimestamp();
        super.dispatchKeyEvent(event);
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        updateTouchTimestamp();
        // Returning true intercepts the gesture, so the WebView gets no touch events while events
        // are disabled; debug mode lets touches through for inspection.
        if (disableEvents && !isWebViewDebugEnabled()){
            return true;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void setupWebView(WebView webView) {

        if (_setSoftwareLayer) {
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setVerticalScrollbarPosition(WebView.SCROLLBAR_POSITION_LEFT);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollbarFadingEnabled(false);
        webView.setScrollContainer(false);
        webView.setBackgroundColor(Color.argb(0, 0, 0, 0));

        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(false);
        settings.setDefaultFontSize(12);
        settings.setDefaultFixedFontSize(12);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(false);

        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(true);

        settings.setNeedInitialFocus(false);

        settings.setSupportMultipleWindows(false);

        // Invoked by reflection so the call is skipped on API levels below 17; setting it to false
        // lets page media start without a user gesture, and any failure is only logged.
        if (Build.VERSION.SDK_INT >= 17) {
            try{
                Class<?> webSettingsClass = settings.getClass();
                Method method = webSettingsClass.getMethod(
                        "setMediaPlaybackRequiresUserGesture", boolean.class);
                method.invoke(settings, false);

                method = webSettingsClass.getMethod("getMediaPlaybackRequiresUserGesture");
                Object ret = method.invoke(settings);

                System.out.println(ret);


            } catch(Exception e){
                AppContext.logger().error(this, "setMediaPlaybackRequiresUserGesture is not supported");
            }
        }

        // Web contents debugging follows the same debug preference that lets touches through in
        // onInterceptTouchEvent.
        if (Build.VERSION.SDK_INT >= 19) {
            try{
                Class<?> webViewClass = webView.getClass();
                Method method = webViewClass.getMethod(
                        "setWebContentsDebuggingEnabled", boolean.class);
                method.invoke(webView, isWebViewDebugEnabled());
            } catch(Exception e){
                AppContext.logger().error(this, "setWebContentsDebuggingEnabled is not supported");
            }
        }

        // mkdir returns false when the folder already exists, which is ignored; geolocation then
        // stores its database under the app cache.
        File geolocationDatabasePath = AppContext.getInstance().getCacheManager().getCachedFile("jsgeo/");
        geolocationDatabasePath.mkdir();

        settings.setGeolocationDatabasePath(geolocationDatabasePath.getAbsolutePath());
        settings.setGeolocationEnabled(true);
        settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);

        // Must run before setupDesktopMode, because the desktop preference overwrites both this
        // user agent and the 12-point font sizes set above.
        setupCustomUserAgent(webView);

        setupDesktopMode(webView);
    }

    private void setupCustomUserAgent(WebView webView) {
        WebSettings settings = webView.getSettings();
        String ua = AppContext.getInstance().getSharedStore().getPrefWebViewCustomUserAgent();
        settings.setUserAgentString(
                ua);

        if (!TextUtils.isEmpty(ua)){
            AppContext.logger().info(this.getClass().getSimpleName(), "custom UA: " + ua );
        }

    }


    protected void setupDesktopMode(WebView webView) {
        WebSettings settings = webView.getSettings();
        SharedStore sharedStore = AppContext.getInstance().getSharedStore();
        // When enabled, a fixed desktop user-agent string replaces any custom one and fonts become
        // 16 and 13.
        boolean useDesktopUA = sharedStore.getEnvConf().getPreferences().getBoolean("webPageUseDesktopUA", Boolean.FALSE); // false
        if (useDesktopUA){
            settings.setUserAgentString(
                    "Mozilla/5.0 (X11; CrOS x86_64 7520.67.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.110 Safari/537.36");

            settings.setDefaultFontSize(16);
            settings.setDefaultFixedFontSize(13);

            webView.setImportantForAccessibility(WebView.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        if (sharedStore.getEnvConf().getPreferences().getBoolean("webPageUseOverviewMode", Boolean.FALSE)){
            settings.setLoadWithOverviewMode(true);
        }
        if (sharedStore.getEnvConf().getPreferences().getBoolean("webPageUseWideViewport", Boolean.FALSE)){
            settings.setUseWideViewPort(true);
        }

        // The preference is a percentage; -1 means unset, which becomes 100 under the desktop
        // agent. For example 150 gives setInitialScale(150), while 0 or another negative value
        // leaves WebView's default scaling.
        int scaling = sharedStore.getEnvConf().getPreferences().getInt("webPageInitialScaleP", -1);
        if (scaling == -1 && useDesktopUA) scaling = 100;
        if (scaling > 0) {
            webView.setInitialScale(scaling);
        }

    }

    public boolean isWebViewDebugEnabled() {
        return isWebViewDebugEnabled;
    }

    /**
     * Forwards page lifecycle events to the owning WebpageView and answers auth requests from its
     * stored credentials.
     */
    protected static class WebpageViewClient extends WebViewClient {
        protected WebpageView webpageView;

        public WebpageViewClient(WebpageView webpageView) {
            this.webpageView = webpageView;
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (webpageView.isTrace) AppContext.logger().trace("WebpageViewClient", "webpage error onPageError " + description);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Every finished page is reset to the top before listeners and autoscroll run, so
            // autoscroll always starts from position 0.
            view.scrollTo(0, 0);
            if (webpageView.isTrace) AppContext.logger().trace("WebpageViewClient", "webpage finished onPageFinished " + url);
            webpageView.onPageFinished(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            webpageView.onPageStarted(url);
            if (webpageView.isTrace) AppContext.logger().trace("WebpageViewClient", "webpage started onPageStarted " + url);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // Both login and password must be non-null, as set through the bridge's
            // setHttpBasicAuth; otherwise the request is cancelled rather than left pending.
            if (webpageView.authLogin != null && webpageView.authPassword != null) {
                handler.proceed(webpageView.authLogin, webpageView.authPassword);
            } else {
                handler.cancel();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            boolean allow = AppContext.getInstance().getSharedStore().getPrefWebViewTrustAllSSL();
            if (allow){
                handler.proceed(); // Ignore SSL certificate errors
            } else {
                handler.cancel();
            }

        }

    }


    protected WebChromeClient createWebChromeClient() {
        return new WebpageChromeClient(this);
    }

    protected WebViewClient createWebViewClient() {
        return new WebpageViewClient(this);
    }


    /**
     * Requires a non-empty url other than about:blank (which stop loads), a live webView, the
     * enable preference, a url containing the match preference, and a bridge that is not a YouTube
     * view.
     */
    private boolean isAutoscrollEnabled(String url){
        IPropertyStore prefs = AppContext.getInstance().getEnvConf().getPreferences();
        return !StringUtils.isEmpty(url) && !"about:blank".equals(url) && webView != null &&
                prefs.getBoolean("webAutoscroll_enabled", Boolean.FALSE)
                && url.contains(prefs.getString("webAutoscroll_Match", ""))
                && !(viewBridge instanceof IYoutubeView)
                ;
    }


    private boolean isHardwareForced(String url){
        String mode = AppContext.getInstance().getEnvConf().getPreferences().getString("webAutoscroll_renderMode","Software");
        return "Hardware".equals(mode);
    }


    /**
     * Called by WebpageViewClient after each page load, including script loads made with
     * javascript: urls.
     */
    protected void onPageFinished(String url) {
        if (pageListener != null) {
            pageListener.onLocationChange(url);
        }
        // The user agent is printed to the page console, which
        // WebpageChromeClient.onConsoleMessage writes to the debug log.
        if (!uaLogged && isWebViewDebugEnabled()){
            if (webView != null) {
                uaLogged = true;
                webView.loadUrl("javascript:console.log(window.navigator.userAgent);");
            }
        }

        IPropertyStore prefs = AppContext.getInstance().getEnvConf().getPreferences();
        if (isAutoscrollEnabled(url)){
            final float upSpeed = prefs.getFloat("webAutoscroll_upSpeed", 15F);
            final float upDelay = prefs.getFloat("webAutoscroll_upDelay", 10F);
            final float downSpeed = prefs.getFloat("webAutoscroll_downSpeed", 15F);
            final float downDelay = prefs.getFloat("webAutoscroll_downDelay", 10F);

            final String targetElemId = "body";

            String mode = prefs.getString("webAutoscroll_renderMode","Software");
            // Any mode other than Software, including Hardware, enables the drawing cache and a
            // hardware layer before scrolling begins.
            if (!"Software".equals(mode)) {
                webView.setDrawingCacheEnabled(true);
                    webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
            }


            try {
                StringBuilder sb = new StringBuilder();
                // With default preferences this produces "var __nvAutoScroll = { element: 'body',
                // upSpeed: 15.0, upDelay: 10.0, downSpeed: 15.0, downDelay: 10.0};" because floats
                // concatenate with a decimal part; the asset script is appended after it.
                String data = "var __nvAutoScroll = { element: '"+targetElemId+"', upSpeed: "+ upSpeed +", upDelay: "+upDelay+", downSpeed: "+downSpeed+", downDelay: "+downDelay+"};\n";
                sb.append("javascript:").append(data);
                if (autoscrollScript == null){
                    autoscrollScript = AssetUtil.readTextAsset(getContext(),"widget/webpage/autoscroll.js", "");
                }
                sb.append(autoscrollScript);

                // The whole javascript: url runs in the current page, so the config object is
                // defined before the appended script executes; any failure, including the asset
                // read, is logged and the page stays unscrolled.
                webView.loadUrl(sb.toString());
            } catch (Exception e){
                AppContext.logger().error(this, "can't initialize autoscroll", e);

            }
        }
    }

    /**
     * Keeps the inner WebView the same size as this container; requires webView to be non-null, so
     * it must not be called after destroy.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        webView.getLayoutParams().width = params.width;
        webView.getLayoutParams().height =  params.height;
        webView.setLayoutParams(webView.getLayoutParams());
    }

    protected void onPageStarted(String url) {

    }

    /**
     * Cancels every JavaScript alert, confirm and prompt and routes console output to the app log.
     */
    protected static class WebpageChromeClient extends WebChromeClient {
        protected WebpageView webpageView;

        public WebpageChromeClient(WebpageView webpageView) {
            this.webpageView = webpageView;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            if (webpageView.isTrace) AppContext.logger().trace(WebpageChromeClient.class.getSimpleName(), "onJsConfirm disabled, msg: " + message);
            // Cancelling and returning true marks the dialog handled, so nothing is shown and
            // confirm resolves as false in the page.
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            if (webpageView.isTrace) AppContext.logger().trace(WebpageChromeClient.class.getSimpleName(), "onJsAlert disabled, msg: " + message);
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            if (webpageView.isTrace) AppContext.logger().trace(WebpageChromeClient.class.getSimpleName(), "onJsPrompt disabled, msg: " + message);
            result.cancel();
            return true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            StringBuilder sb = new StringBuilder();
            sb.append("onJsCconsole ");
            sb.append("[").append(consoleMessage.messageLevel().name()).append("] ");
            sb.append(consoleMessage.message());

            sb.append(" (at ");
            if (consoleMessage.sourceId() != null) {
                sb.append(consoleMessage.sourceId());
            }
            sb.append(" line ").append(consoleMessage.lineNumber()).append(")");

            AppContext.logger().debug(WebpageChromeClient.class.getSimpleName(), sb.toString());

            return true;
        }
    }

    /**
     * Adapter exposing this view through IWebPageView; it reads and writes the view's private
     * fields directly, so state set here is seen by the view's own handlers.
     */
    static class WebPageViewBridge extends RegionViewBridge implements IWebPageView {

        WebpageView view;

        public WebPageViewBridge(WebpageView view) {
            super(view);
            this.view = view;
        }

        @Override
        public void loadUrl(String url) {
            view.loadUrl(url);
            // Counts a programmatic load as activity, so getLastTouchTimestamp also reflects the
            // last bridge-driven navigation.
            view.updateTouchTimestamp();
        }

        @Override
        public boolean isOverlay() {
            return view.overlay;
        }

        @Override
        public void destroy() {
            view.destroy();
        }

        @Override
        public void stop() {
            view.stop();
        }

        @Override
        public void addPageListener(WebPageListener listener) {
            // Replaces any earlier listener; only one is held at a time.
            view.pageListener = listener;
        }

        @Override
        public boolean isDisableScrollbars() {
            return view.disableScrollbars;
        }

        @Override
        public void setDisableScrollbars(boolean disable) {
            view.setDisableScrollbars(disable);
        }

        @Override
        public boolean isEnableTransitionIn() {
            return view.enableTransitionIn;
        }

        @Override
        public void setEnableTransitionIn(boolean transitionIn) {
            view.enableTransitionIn = transitionIn;
        }

        @Override
        public void setEnableHardwareLayer(boolean val) {
            // Switches the layer immediately on the current WebView, unlike setSoftwareLayer on
            // the view, which only affects setup.
            view.webView.setLayerType(val ? WebView.LAYER_TYPE_HARDWARE : WebView.LAYER_TYPE_SOFTWARE , null);
        }

        @Override
        public void updateScale(float v, float v1) {

        }

        @Override
        public void setDisableEvents(boolean val) {
            view.disableEvents = val;
        }

        @Override
        public long getLastTouchTimestamp() {
            return view.touchTimestamp;
        }

        @Override
        public void setOverlay(boolean overlay) {
            view.overlay = overlay;
        }

        @Override
        public void setHttpBasicAuth(String login, String password) {
            view.authLogin = login;
            view.authPassword = password;
        }
    }

    /**
     * Stops loading, hides and blanks the page, then detaches the WebView; the webView field is
     * kept so destroy can still release it.
     */
    public void stop() {
        isStopped = true;
        webView.stopLoading();
        webView.setVisibility(GONE);
        webView.clearView();
        webView.loadUrl("about:blank");
        removeView(webView);
    }

    /**
     * Releases the WebView and clears the field; safe to call twice because of the null check.
     */
    public void destroy() {
        if (webView != null) {
            webView.destroy();
        }
        webView = null;
    }
}
