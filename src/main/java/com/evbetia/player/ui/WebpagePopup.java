/*
 * Builds and runs a web page overlay for a screen presenter: a hidden container holding an
 * optional title bar with a caption and close button, and a web view below it. The create method
 * must run before show, because show uses the views that create builds. Show applies the given
 * properties, lays out the views and loads the URL. Hide blanks the page and tells the listener.
 * Two timers on the container close the popup, either after a fixed delay or after a period with
 * no touches.
 */
package com.evbetia.player.ui;

import com.evbetia.player.model.graphics.GraphicsUtil;
import com.evbetia.player.model.widget.base.WebPopupProperties;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.view.IBoxView;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.view.IWebPageView;

public class WebpagePopup {
    private IContainerView container;
    IBoxView controlBar;
    ITextView caption;
    ITextView closeBtn;
    private IWebPageView webView;

    protected ScreenPresenter screen;
    private boolean popupShown;
    private WebPopupListener popupListener;
    private WebPopupProperties popupProperties;

    /**
     * Height of the title bar in view units; when the bar is displayed, this much is taken off the
     * web view's height.
     */
    final int controlBarHeight = 40;
    private float width;
    private float height;

    public WebpagePopup() {
    }

    public void setPopupListener(WebPopupListener popupListener) {
        this.popupListener = popupListener;
    }

    /**
     * Inactivity timeout in milliseconds for the current show, or null for none.
     */
    private Long dismissDelay = null;

    protected void dismissPopupIn(long delay) {
        // Removing before posting keeps at most one pending fixed-delay dismissal.
        container.removeCallbacks(popupDismissHandler);
        container.postDelayed(popupDismissHandler, delay);
    }

    private Runnable popupDismissHandler = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    protected void dismissPopupOnInactivity(long gracePeriod) {
        container.removeCallbacks(popupDismissOnInactivityHander);
        container.postDelayed(popupDismissOnInactivityHander, gracePeriod);
    }

    private Runnable popupDismissOnInactivityHander = new Runnable() {
        @Override
        public void run() {
            // The remaining time is the last touch plus the delay minus now. With a last touch at
            // 1000, a delay of 5000 and the time now at 4000, it reposts for 2000; once nothing is
            // left it hides.
            if (webView != null && dismissDelay != null) {
                long lastEventTimeout = webView.getLastTouchTimestamp() + dismissDelay - System.currentTimeMillis();
                if (lastEventTimeout > 0) {
                    container.removeCallbacks(this);
                    container.postDelayed(this, lastEventTimeout);
                } else {
                    hide();
                }
            }
        }
    };


    public void create(ScreenPresenter screen, int width, int height) {
        this.width = width;
        this.height = height;

        // The container starts hidden and is added to the screen's view only after all of its
        // children are built.
        container = Platform.UI.createContainerView(screen.getPresenterView());
        container.setVisible(false);
        container.setDisplayed(false);
        container.setDimensions(width, height);

        controlBar = Platform.UI.createHBox(container);
        controlBar.setDimensions(width, controlBarHeight);
        controlBar.setPosition(0, 0);

        caption = Platform.UI.createUITextView(controlBar);
        caption.setTextSize(22);
        caption.setContent("Caption");
        caption.setPositionAlign(IView.Alignment.CENTER_LEFT);
        caption.setDimensions(IView.WRAP_CONTENT, IView.WRAP_CONTENT);
        caption.setPadding(10, 0, 0, 0);
        controlBar.addView(caption);

        // The filler is set as the bar's space fill, which separates the caption from the close
        // button added after it.
        IView filler = Platform.UI.createContainerView(controlBar);
        controlBar.addView(filler);
        filler.setPositionAlign(IView.Alignment.CENTER);
        controlBar.setSpaceFill(filler);

        closeBtn = Platform.UI.createUITextView(controlBar);
        closeBtn.setContent("\u274C");
        closeBtn.setTextSize(22);
        closeBtn.setPadding(2, 2, 10, 2);
        closeBtn.setPositionAlign(IView.Alignment.CENTER_RIGHT);
        closeBtn.setDimensions(IView.WRAP_CONTENT, IView.WRAP_CONTENT);
        closeBtn.addOnClickListener(new IView.OnClickListener() {
            @Override
            public boolean onClick(IView.TouchEvent event) {
                hide();
                return true;
            }
        });
        controlBar.addView(closeBtn);


        container.addView(controlBar);

        webView = Platform.UI.createWebPageView(container);
        webView.setDisableEvents(false);
        webView.setEnableHardwareLayer(true);
        webView.setEnableTransitionIn(false);
        webView.setDisableScrollbars(false);
        webView.setBackgroundColor(0xFF_FF_FF_FF);
        webView.setDimensions(width, height);

        // A blank page is loaded until show gives a real URL.
        webView.loadUrl("about:blank");

        container.addView(webView);

        screen.getPresenterView().addView(container);
    }

    public void show(WebPopupProperties props) {

        popupShown = true;
        popupProperties = props;
        // The delay from the properties is multiplied by 1000, so a value of 5 becomes 5000 for
        // the timers.
        dismissDelay = props.dismissDelay != null ? props.dismissDelay * 1000L : null;

        // Without title bar properties the bar is not displayed, and updateSize then gives the web
        // view the full height.
        boolean showControlBar = props.titleBar != null;
        controlBar.setDisplayed(showControlBar);
        controlBar.setVisible(showControlBar);
        if (showControlBar) {
            // A missing bar color falls back to a fixed default, and the text color is derived
            // from the bar color so caption and close button contrast with it.
            int titleBarColor = props.titleBar.color != null ? props.titleBar.color : 0xFF_00_00_00;
            int textColor = GraphicsUtil.getTextColorForBg(titleBarColor);
            controlBar.setBackgroundColor(GraphicsUtil.getColorValue(titleBarColor, 1.0f));

            if (props.titleBar.caption != null) {
                caption.setContent(props.titleBar.caption);
                caption.setDisplayed(true);
                caption.setVisible(true);
                caption.setTextColor(textColor);
            } else {
                caption.setDisplayed(false);
                caption.setVisible(false);
            }

            if (props.titleBar.closeButton) {
                closeBtn.setVisible(true);
                closeBtn.setTextColor(textColor);
            } else {
                closeBtn.setVisible(false);
            }
        }

        // Layout runs after the bar's displayed state is set, because updateSize reads that state.
        updateSize(width, height);
        container.setVisible(true);
        container.setDisplayed(true);
        webView.loadUrl(props.url);
        if (dismissDelay != null) {
            dismissPopupOnInactivity(dismissDelay);
        }
    }

    public void hide() {
        if (container != null) {
            container.removeCallbacks(popupDismissHandler);
            container.removeCallbacks(popupDismissOnInactivityHander);
            container.setVisible(false);
            container.setDisplayed(false);
        }
        // The flag makes the listener fire once per show, so repeated hide or cleanup calls do not
        // resume the playlist twice.
        if (popupShown) {
            popupShown = false;
            webView.loadUrl("about:blank");
            if (popupListener != null) {
                popupListener.onDismiss();
            }
            popupProperties = null;
        }
    }

    public void cleanup() {
        hide();
    }

    /**
     * The size is stored even before create, but views are laid out only once the container
     * exists. For example, at 1920 by 1080 with the bar displayed, the web view is 1920 by 1040
     * and placed at y 40.
     */
    public void updateSize(float width, float height) {
        this.width = width;
        this.height = height;
        if (container != null) {
            container.setDimensions(width, height);
            int topBarHeight = controlBar.isDisplayed() ? controlBarHeight : 0;
            controlBar.setDimensions(width, topBarHeight);
            webView.setDimensions(width, height - topBarHeight);
            webView.setPosition(0, topBarHeight);
        }
    }

    WebPopupProperties getProperties() {
        return popupProperties;
    }


    public interface WebPopupListener {
        void onDismiss();
    }

}
