/*
 * Web page view contract that loads a URL with optional basic auth, controls overlay, hardware
 * layer, scrollbars and events, and reports location changes through WebPageListener.
 */
package com.evbetia.player.ui.view;

import com.evbetia.player.ui.widget.base.IScalable;

public interface IWebPageView extends IView, IRegionView, IScalable {

    void loadUrl(String url);

    void setHttpBasicAuth(String username, String password);

    void destroy();

    void stop();

    void setEnableTransitionIn(boolean value);

    boolean isEnableTransitionIn();

    boolean isOverlay();

    public void setOverlay(boolean overlay);

    void setEnableHardwareLayer(boolean d);

    public void addPageListener(WebPageListener l);

    void setDisableScrollbars(boolean value);

    boolean isDisableScrollbars();

    void setDisableEvents(boolean value);

    long getLastTouchTimestamp();

    /**
     * A concrete class with an empty default method, so listeners override only what they need.
     */
    class WebPageListener {

        public void onLocationChange(String url) {
        }
    }

}
