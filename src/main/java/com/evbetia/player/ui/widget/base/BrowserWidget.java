/*
 * Shows a web page, or a video web page when the model asks for one, in a platform page view that
 * sits either inside the widget or in the root widget's overlay. updateItemView builds the view,
 * except that for update type 258 with a view already present it only reloads the page. start
 * loads the URL and, when the reload interval is above 50 * 1000, starts a UI invoker that reloads
 * the page on that interval. stop cancels the reloader and any queued layout runnable, and
 * updateScale relays the overlay layout and passes the scale on to the view.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.update.IUpdateInvoker;
import com.evbetia.player.model.widget.base.BrowserWidgetModel;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.view.IWebPageView;
import com.evbetia.player.ui.widget.RootWidget;

public class BrowserWidget<Model extends BrowserWidgetModel<Model>> extends WidgetBase<Model> implements IScalable {

    /**
     * Non-null only while the widget is started with a reload interval above 50 * 1000.
     */
    IUpdateInvoker pageLoader;
    IWebPageView webPageView;

    // true when the web page view is shown in the root overlay
    private boolean isOverlay;

    /**
     * Kept in a field so that stop and a view replacement can remove this exact runnable from the
     * view's callbacks.
     */
    private Runnable updateLayoutRunner = new Runnable() {
        @Override
        public void run() {
            updateOverlayLayout();
        }
    };

    float rootScaleX = 1;
    float rootScaleY = 1;

    /**
     * Empty, so the base background step does nothing for this widget.
     */
    @Override
    protected void updateBackground() {
    }

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends Model> updateInfo) {
        // The base update runs before the null check, so it also runs when there is no model.
        super.updateItemView(updateInfo);

        Model model = getModel();
        if (model != null) {
            // Type 258 with a live view keeps the view and only reloads the page. Every other
            // update, including the first, builds a fresh view.
            if (webPageView != null && updateInfo.hasUpdateType(258)) {
                // existing view is kept, only reload the page
                load();
            } else {
                if (webPageView != null) {
                    // Any layout runnable still queued on the old view is removed before that view
                    // is destroyed.
                    webPageView.removeCallbacks(updateLayoutRunner);
                    webPageView.destroy();
                    webPageView.removeFromParent();
                }
                webPageView = createWebpageView();
                isOverlay = webPageView.isOverlay();
                if (isOverlay) {
                    // The background and frame are applied only when a frame stroke is set.
                    if (getModel().frameStroke != null) {
                        webPageView.setBackground(backgroundFill, frameStroke);
                    }
                    RootWidget root = getParent().getRoot();

                    // overlay dimensions are given in root-scaled units
                    webPageView.setDimensions(model.width * root.getRootScaleX(), model.height * root.getRootScaleY());
                    root.getOverlay().addView(webPageView);
                } else {
                    // Inside the widget tree the unscaled model size is used.
                    webPageView.setDimensions(getModel().width, getModel().height);
                    addViewWithMargins(webPageView);
                }
                // A replacement made while started loads its page at once, as start() would.
                if (isStarted()) {
                    load();
                }
            }
        }
    }

    /**
     * Creates the view and also stores it in webPageView as a side effect, in addition to
     * returning it.
     */
    protected IWebPageView createWebpageView() {
        BrowserWidgetModel model = getModel();
        // Ordinary pages take their event, overlay and basic-auth settings from the shared store.
        // Video pages get a separate view that only receives the debug-info flag.
        if (!model.isVideoPage()) {
            SharedStore sharedStore = AppContext.getInstance().getSharedStore();
            webPageView = Platform.UI.createWebPageView(getPresenterView());
            webPageView.setDisableEvents(sharedStore.isDisableWebPageEvents());
            // Overlay use is on unless the shared store disables web view overlays.
            webPageView.setOverlay(!sharedStore.isDisableWebViewOverlay());
            if (sharedStore.isUseBasicAuth())
                webPageView.setHttpBasicAuth(sharedStore.getBasicAuthLogin(), sharedStore.getBasicAuthPassword());
        } else {
            webPageView = Platform.UI.createWebVideoPageView(getPresenterView(), model.isShowDebugInfo());
        }
        return webPageView;
    }

    protected void load() {
        // getUrl never returns null, so a model without a URL loads an empty string.
        String url = getUrl();

        webPageView.loadUrl(url);
    }

    protected int getReloadInterval() {
        return getModel().getReloadInterval();
    }

    @Override
    public void start() {
        if (isStarted()) {
            return;
        }
        // The page is loaded before the base start runs.
        load();
        super.start();
        // Only intervals above 50 * 1000 start a reloader. For example, 60000 reloads every 60000,
        // while 50000 or 0 never reloads after the first load.
        if (getReloadInterval() > 50 * 1000) {
            // reload page periodically
            pageLoader = Platform.INSTANCE.createUIInvoker(new Runnable() {
                @Override
                public void run() {
                    load();
                }
            }, getReloadInterval(), false);
            pageLoader.start();
        }
    }

    @Override
    public void stop() {
        if (isStarted()) {
            // The reloader is stopped and dropped so that a later start creates a fresh one.
            if (pageLoader != null) {
                pageLoader.stop();
                pageLoader = null;
            }
            // Cancels any layout runnable still queued on the view.
            webPageView.removeCallbacks(updateLayoutRunner);
            webPageView.stop();
            super.stop();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (webPageView != null) {
            webPageView.destroy();
            webPageView = null;
        }
    }

    public String getUrl() {
        Model model = getModel();
        // Falls back to an empty string when either the model or its URL is null.
        if (model != null && model.getUrl() != null) {
            return model.getUrl();
        } else {
            return "";
        }
    }

    private void updateOverlayLayout() {
        getParent().getRoot().setOverlayLayout(webPageView, getModel());
    }

    @Override
    public void updateScale(float rootScaleX, float rootScaleY) {
        IWidgetChild parent = getParent();
        // Without a parent, a root or a view there is nothing to lay out, so an early scale update
        // is ignored.
        if (parent == null || parent.getRoot() == null || webPageView == null) {
            return;
        }

        if (isOverlay) {
            // The overlay layout runs at once on this call instead of being posted.
            updateLayoutRunner.run();
        }

        // The view receives the new scale in both overlay and inline mode.
        webPageView.updateScale(rootScaleX, rootScaleY);
    }

    public boolean isOverlay() {
        return isOverlay;
    }
}
