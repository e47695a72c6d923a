/*
 * Turns a rectangle on the root's overlay into a clickable area that runs one configured action.
 * updateItemView creates the overlay view once and sizes it from the model times the root scale.
 * Clicks pass a one-second debounce, are reported, and then performAction maps the model's action
 * name to a TouchWidgetActions value that drives a slideshow, an event, a web popup or an external
 * app. Failures are logged and, when notifications are on, shown on screen.
 */
package com.evbetia.player.ui.widget.touch;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.WebPopupProperties;
import com.evbetia.player.model.widget.touch.TouchWidgetModel;
import com.evbetia.player.model.widget.touch.data.TouchOpenApplicationModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.ScreenPresenter;
import com.evbetia.player.ui.view.IRegionView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.IWidget;
import com.evbetia.player.ui.widget.RootWidget;
import com.evbetia.player.ui.widget.SlideshowWidget;
import com.evbetia.player.ui.widget.base.IScalable;
import com.evbetia.player.ui.widget.base.IWidgetChild;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;
import com.evbetia.player.ui.widget.base.WidgetBase;
import com.evbetia.player.ui.widget.touch.data.TouchWidgetActions;

import java.util.Collections;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class TouchWidget extends WidgetBase<TouchWidgetModel> implements IWidgetChild, IScalable {

    private static final long CLICKS_INTERVAL_THRESHOLD = 1000L;
    private static final String TOUCH_EVENT = "MOUSE:TOUCH_WIDGET";

    /**
     * Time of the last accepted click; starting at 0 lets the first click through.
     */
    private long lastClickTime = 0;
    IRegionView touchWidgetView;
    /**
     * Debounce: with a click accepted at 5000 ms, one at 5600 is dropped and one at 6100 runs,
     * since only accepted clicks move lastClickTime. Every click is reported as handled, even a
     * dropped one.
     */
    private IView.OnClickListener onClickListener = event -> {

        long clickTime = System.currentTimeMillis();
        if (clickTime - lastClickTime < CLICKS_INTERVAL_THRESHOLD) {
            return true;
        }
        lastClickTime = clickTime;

        if (getModel().clicksReporter != null) {
            getModel().clicksReporter.reportClick(event);
        }

        performAction();

        return true;
    };

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends TouchWidgetModel> update) {
        if (update.hasUpdate()) {
            // Updates of type 258 only log and leave the view and its size unchanged.
            if (update.getUpdateType() != 258) {
                super.updateItemView(update);

                final TouchWidgetModel touchWidgetModel = getModel();
                RootWidget root = getRoot();

                // The view is built only once per widget life and keeps its listener until
                // destroy().
                if (touchWidgetView == null) {
                    touchWidgetView = Platform.UI.createContainerView(getPresenterView());
                    touchWidgetView.addOnClickListener(onClickListener);
                    root.getOverlay().addView(touchWidgetView); // all touch widgets deploys to overlay
                }

                // Size is the model's size in root scale, for example width 200 at scale 1.5 gives
                // 300.
                touchWidgetView.setDimensions(touchWidgetModel.width * root.getRootScaleX(), touchWidgetModel.height * root.getRootScaleY());
            } else {
                this.logTrace("touch widget content update");
            }
        }
    }

    /**
     * findSlideshow runs for every action, though only the slideshow actions use it. Unknown names
     * and any exception thrown along the way all end in showPerformActionError.
     */
    private void performAction() {
        try {
            final String action = getModel().action;
            final SlideshowWidgetBase slideshowWidget = findSlideshow(getModel().targetSlideshowId);
            TouchWidgetActions touchWidgetAction = TouchWidgetActions.getTouchWidgetActionByActionName(action);

            if (touchWidgetAction != null) {
                switch (touchWidgetAction) {
                    case ACTION_CREATIVE:
                        EventsHandler.getInstance().onEvent(Collections.singletonList(TOUCH_EVENT), getModel().targetCreativeKey);
                        break;
                    case ACTION_SLIDESHOW_PREVIOUS:
                    case ACTION_SLIDESHOW_NEXT:
                        if (slideshowWidget != null) {
                            // Both directions share this branch; the flag goes to the master sync
                            // first and then to the local playback step.
                            boolean previous = touchWidgetAction == TouchWidgetActions.ACTION_SLIDESHOW_PREVIOUS;

                            slideshowWidget.fireMasterSync(previous);
                            slideshowWidget.playNextItem(previous);
                        }
                        break;
                    case ACTION_SLIDESHOW_PAUSE:
                        if (slideshowWidget != null) {
                            Long pauseDuration = getModel().slideshowPauseDuration;
                            if (pauseDuration != null) {
                                // The model value is scaled by 1000, so 5 becomes 5000; with no
                                // value set, nothing pauses.
                                slideshowWidget.pause(pauseDuration * 1000L);
                            }
                        }
                        break;
                    case ACTION_OPEN_WEB_PAGE:
                        final WebPopupProperties webPopupProperties = getModel().getWebPopup();
                        final ScreenPresenter screenPresenter = getRoot().getScreenPresenter();
                        // Without popup properties or a presenter the click does nothing.
                        if (webPopupProperties != null && screenPresenter != null) {
                            screenPresenter.showWidgetWebpagePopup(webPopupProperties);
                        }
                        break;
                    case ACTION_SEND_EVENT:
                        getModel().setEvent();
                        break;
                    case ACTION_OPEN_APPLICATION:
                        openExternalApplication();
                        break;
                    default:
                        showPerformActionError(new Throwable(action));
                }
            } else {
                showPerformActionError(new Throwable(action));
            }
        } catch (Exception e) {
            showPerformActionError(e);
        }
    }

    /**
     * Logs every failure; the on-screen notice, with the full stack trace, appears only when the
     * shared store has notifications on.
     */
    private void showPerformActionError(Throwable error) {
        AppContext.logger().error(this, "failed to perform touch action", error);
        if (AppContext.getInstance().getSharedStore().isNotifyOn()) {
            Platform.UI.showScreenNotification(touchWidgetView, "failed to perform touch action: " + ExceptionUtils.getStackTrace(error));
        }
    }

    /**
     * Looks only at the root's direct children and returns the first slideshow whose model id
     * equals the target; a null id finds nothing.
     */
    private SlideshowWidget findSlideshow(String id) {
        if (id == null) {
            return null;
        }

        for (IWidget child : getRoot().getChildren()) {
            if (!(child instanceof SlideshowWidget)) {
                continue;
            }

            SlideshowWidget slideshowWidget = (SlideshowWidget) child;
            if (slideshowWidget.getModelId().equals(id)) {
                return slideshowWidget;
            }
        }

        return null;
    }

    private void openExternalApplication() {
        // A null open-application model throws here, and performAction's catch reports it.
        TouchOpenApplicationModel model = getModel().getOpenApplicationModel();
        Platform.UI.openExternalApplication(model.getApplicationName(), model.getAdditionalParameters());
    }

    /**
     * The scale arguments are not used; the root lays the view out again from the model.
     */
    @Override
    public void updateScale(float scaleX, float scaleY) {
        if (getRoot() != null && touchWidgetView != null) {
            getRoot().setOverlayLayout(touchWidgetView, getModel());
        }
    }

    @Override
    public void start() {
        super.start();

        // Prepares the presenter's web page popup at start, only for widgets that have one
        // configured.
        if (getModel().getWebPopup() != null) {
            final ScreenPresenter screenPresenter = getRoot().getScreenPresenter();
            if (screenPresenter != null) {
                screenPresenter.prepareWidgetWebPagePopup();
            }
        }
    }

    @Override
    public void destroy() {
        // The view is removed from the overlay, loses its click listener and is disposed, then
        // cleared so a later update builds a new one.
        if (touchWidgetView != null) {
            touchWidgetView.removeFromParent();
            touchWidgetView.removeOnClickListener(onClickListener);
            touchWidgetView.dispose();
            touchWidgetView = null;
        }

        super.destroy();
    }
}
