/*
 * Presents one screen model: it lazily builds a playlist presenter inside its container view,
 * shows a loading view while the model's elements load, and forwards playback controls and play
 * and event reports to the playlist and the report manager. Listeners registered here are kept in
 * lists so they can be replayed onto the playlist presenter once it exists. Two kinds of web page
 * overlay sit on top of the playlist: one is preloaded from popup data and shown on a click, and
 * the other is a widget popup shown from widget properties. Showing either overlay suspends the
 * playlist and app bar hiding, and dismissing it resumes both.
 */
package com.evbetia.player.ui;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.ScreenModel;
import com.evbetia.player.model.item.WebPopupData;
import com.evbetia.player.model.widget.base.WebPopupProperties;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IModelLoadingView;
import com.evbetia.player.ui.view.ISizeable;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.view.IWebPageView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ScreenPresenter extends ModelPresenterBase<ScreenModel> implements ISizeable {

    /**
     * Callback pair that showing and dismissing a popup call in matched order, so the host can
     * keep its app bar from hiding while a popup is open.
     */
    public interface IScreenControlHandler {
        void suspendAppBarHide();
        void resumeAppBarHide();
    }

    /**
     * Kept here so listeners added before the playlist presenter exists are attached to it when it
     * is created in updateItemView.
     */
    List<IPlayListener> playListeners;
    PlaylistPresenter playlistPresenter;

    /**
     * Last size passed to setSize; it is reused when the playlist and popups are created later.
     */
    int width = 0;
    int height = 0;

    List<PlaylistPresenter.OnPlaylistFinishListener> onPlaylistFinishListeners;
    WebpagePopup widgetWebPagePopup;

    /**
     * Popup settings from the last prepareWebPagePopup call; they can be null, and the click
     * handler only opens a popup when they are set.
     */
    WebPopupData webPagePopupData;
    /**
     * True between showWebpagePopup and dismissWebpagePopup; it keeps the suspend and resume calls
     * paired even when show or dismiss is called more than once.
     */
    boolean webPagePopupShown;
    IWebPageView webPagePopup;
    IModelLoadingView loadingView;

    public ScreenPresenter(IAppContext appContext) {
        this.appContext = appContext;
    }

    @Override
    public void setSize(int width, int height) {
        // Unchanged sizes are ignored. A hidden click popup is not resized here, because
        // showWebpagePopup sets its size when it opens.
        if (width != this.width || height != this.height) {
            this.width = width;
            this.height = height;
            if (playlistPresenter != null) {
                playlistPresenter.setSize(width, height);
            }
            if (webPagePopup != null && webPagePopup.isVisible()) {
                webPagePopup.setDimensions(width, height);
            }
            if (widgetWebPagePopup != null) {
                widgetWebPagePopup.updateSize(width, height);
            }
        }
    }

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends ScreenModel> info) {
        AppContext.logger().trace(this, "updateItemView");
        IContainerView screenView = getPresenterView();

        // The playlist view is built only once. Later model updates do not rebuild it and do not
        // pass it the new playlist.
        if (playlistPresenter == null) {
            playlistPresenter = new PlaylistPresenter(this);


            if (onPlaylistFinishListeners != null && !onPlaylistFinishListeners.isEmpty()) {
                for (PlaylistPresenter.OnPlaylistFinishListener listener : onPlaylistFinishListeners) {
                    playlistPresenter.addOnFinishListener(listener);
                }
            }

            if (playListeners != null && !playListeners.isEmpty()) {
                for (IPlayListener listener : playListeners) {
                    playlistPresenter.addPlayListener(listener);
                }
            }

            // The size is set before createView so the view is built with the current dimensions
            // rather than the initial zero.
            playlistPresenter.setSize(width, height);

            screenView.addView(playlistPresenter.createView(screenView, info.getSource().getPlaylist()));

            // Clicks on the playlist view go to onClickEvent, which opens a prepared click popup.
            playlistPresenter.getView().addOnClickListener(this::onClickEvent);
        }
    }

    @Override
    protected void updateLoadingView() {
        ScreenModel screen = getModel();
        // By Java precedence this reads as (load complete and not loading elements) or error or
        // hide-loading. Any of these removes the loading view.
        if (screen.isLoadComplete() && !screen.isLoadingElements() || screen.hasError() || screen.isHideLoading()) {
            if (isLogTrace()) {
                logTrace(StringUtils.join(new String[]{
                        "updateLoadingView ignored, reasons:",
                        "screen.isLoadComplete() == " + screen.isLoadComplete(),
                        "screen.isLoadingElements() == " + screen.isLoadingElements(),
                        "screen.hasError() == " + screen.hasError(),
                        "screen.isHideLoading() == " + screen.isHideLoading()
                }));
            }
            if (loadingView != null) {
                loadingView.removeFromParent();
                loadingView = null;
            }
        } else {
            if (isLogDebug()) {
                logDebug("updateLoadingView isLoadingElements=" + screen.isLoadingElements() + " playlist sz=" + screen.getLoadingElementList().size());
            }
            // The loading view is created once and then only given the current list on each
            // update.
            if (loadingView == null) {
                loadingView = Platform.UI.createModelLoadingView(getPresenterView());
                getPresenterView().addView(loadingView);
            }
            List<ModelLoadInfo> loadingElementList = screen.getLoadingElementList();
            loadingView.setLoadingList(loadingElementList);
        }

    }

    @Override
    protected IContainerView createPresenterView(IView resultView) {
        return Platform.UI.createContainerView(resultView, this);
    }

    /**
     * Synchronized, unlike the play listener methods. The listener is stored and also passed to an
     * existing playlist, so it is attached no matter when the playlist is created.
     */
    public synchronized void addOnFinishListener(PlaylistPresenter.OnPlaylistFinishListener listener) {
        if (onPlaylistFinishListeners == null) {
            onPlaylistFinishListeners = new ArrayList<>(1);
        }
        onPlaylistFinishListeners.add(listener);
        if (playlistPresenter != null) {
            playlistPresenter.addOnFinishListener(listener);
        }
    }

    public synchronized void removeOnFinishListener(PlaylistPresenter.OnPlaylistFinishListener listener) {
        if (onPlaylistFinishListeners != null) {
            onPlaylistFinishListeners.remove(listener);
        }
        if (playlistPresenter != null) {
            playlistPresenter.removeOnFinishListener(listener);
        }
    }

    /**
     * The listener is stored for a playlist created later, and also added to the current one if it
     * exists.
     */
    public void addPlayListener(IPlayListener listener) {
        if (playListeners == null) {
            playListeners = new ArrayList<>(1);
        }
        playListeners.add(listener);
        if (playlistPresenter != null) {
            playlistPresenter.addPlayListener(listener);
        }
    }

    public void removePlayListener(IPlayListener listener) {
        if (playListeners != null) {
            playListeners.remove(listener);
        }
        if (playlistPresenter != null) {
            playlistPresenter.removePlayListener(listener);
        }
    }

    @Override
    public void start() {
        // The isStarted guard makes repeated start calls do nothing.
        if (!isStarted()) {
            if (isLogDebug()) {
                logDebug("Screen start" + (isStarted() ? " (already started)" : ""));
            }
            super.start();

            // The playlist is registered with the global events handler before it starts, so
            // events arriving during playback reach it.
            EventsHandler.getInstance().setPlaylistPresenter(playlistPresenter);
            if (playlistPresenter != null) {
                playlistPresenter.start();
            }

            getAppContext().getPlayerStatus().setScreenStartTime();

            if (playListeners != null && !playListeners.isEmpty()) {
                for (IPlayListener listener : playListeners) {
                    listener.onScreenStart(this);
                }
            }
        }
    }

    @Override
    public void stop() {
        // Shutdown runs in reverse of start: the playlist stops, then it is unregistered from the
        // events handler, then the base presenter stops.
        if (isStarted()) {
            if (isLogDebug()) {
                logDebug("Screen stop" + (!isStarted() ? " (already stopped)" : ""));
            }
            if (playlistPresenter != null) {
                playlistPresenter.stop();
            }

            EventsHandler.getInstance().setPlaylistPresenter(null);

            super.stop();
        }

        // release the web page popups
        if (webPagePopup != null) {
            webPagePopup.loadUrl("about:blank");
            webPagePopup = null;
        }

        if (widgetWebPagePopup != null) {
            widgetWebPagePopup.cleanup();
            widgetWebPagePopup = null;
        }
    }

    /**
     * Adds the screen model's key and passes the call to the report manager. Nothing is reported
     * when no model is set.
     */
    public void reportPlay(String mainPlaylistKey, String playlistKey, String creativeKey, String mediaKey, String widgetName, int width,
                           int height, String clickArea, long playDuration, int playCount, int clickCount) {
        ScreenModel screen = getModel();
        if (screen != null) {
            getAppContext().getReportManager().reportPlay(
                    screen.getKey(), mainPlaylistKey, playlistKey, creativeKey, mediaKey, widgetName,
                    width, height, clickArea, playDuration, playCount, clickCount);
        }
    }

    public void reportPlay(String mainPlaylistKey, String playlistKey, String creativeKey, long playDuration, int playCount) {
        ScreenModel screen = getModel();
        if (screen != null) {
            getAppContext().getReportManager().reportPlay(screen.getKey(), mainPlaylistKey, playlistKey, creativeKey,
                    playDuration, playCount);
        }
    }

    public void reportEvent(String eventName, long value) {
        ScreenModel screen = getModel();
        if (screen != null) {
            getAppContext().getReportManager().reportEvent(screen.getKey(), eventName, value);
        }
    }

    /**
     * This and the slide controls below do nothing until updateItemView has created the playlist
     * presenter.
     */
    public void resetNextItemCountdown() {
        if (playlistPresenter != null) {
            playlistPresenter.resetNextItemCountdown();
        }
    }

    public void switchToNextSlide() {
        if (playlistPresenter != null) {
            playlistPresenter.switchToNextSlide();
        }
    }

    public void switchToPrevSlide() {
        if (playlistPresenter != null) {
            playlistPresenter.switchToPrevSlide();
        }
    }

    public void pauseSlide() {
        if (playlistPresenter != null) {
            playlistPresenter.pauseSlide();
        }
    }

    public void resumeSlide() {
        if (playlistPresenter != null) {
            playlistPresenter.resumeSlide();
        }
    }

    protected boolean onClickEvent(IView.TouchEvent event) {
        boolean handled = false;
        // A click opens the popup only when popup data was prepared and the popup is hidden. It
        // returns true only in that case, so other clicks are not consumed.
        if (webPagePopupData != null && webPagePopup != null && !webPagePopup.isVisible()) {
            showWebpagePopup();
            handled = true;
        }
        return handled;
    }

    public void prepareWebPagePopup(WebPopupData data) {
        // The data is stored even when it is null. When it is null, the click handler no longer
        // opens the popup, but an existing view is left in place.
        webPagePopupData = data;
        if (data != null && data.getWebPagePopupUrl() != null) {
            // The web view is rebuilt when it is missing or attached to a different parent, and
            // the old one is removed first. The page listener is added only when a view is built.
            if (webPagePopup == null || webPagePopup.getParent() != getPresenterView()) {
                if (webPagePopup != null) {
                    webPagePopup.removeFromParent();
                }
                webPagePopup = Platform.UI.createWebPageView(getView());
                webPagePopup.setDisableEvents(false);
                webPagePopup.setDimensions(width, height);
                webPagePopup.setEnableHardwareLayer(true);
                webPagePopup.setEnableTransitionIn(false);
                webPagePopup.setDisableScrollbars(false);
                webPagePopup.setBackgroundColor(0xFF_FF_FF_FF);

                getPresenterView().addView(webPagePopup);

                webPagePopup.addPageListener(new IWebPageView.WebPageListener() {
                    @Override
                    public void onLocationChange(String newUrl) {
                        try {
                            // While the popup is shown and visible, navigating to any URL other
                            // than the initial one schedules a dismissal. If a dismiss pattern is
                            // set, the URL must also match it. Any location change while the popup
                            // is not shown also dismisses it.
                            if (webPagePopupShown && webPagePopupData != null && webPagePopup != null && webPagePopup.isVisible()) {
                                Pattern dismissUrlPattern = webPagePopupData.getDismissUrlPattern();
                                // if web page location changes after popup shows
                                if (!webPagePopupData.getWebPagePopupUrl().equals(newUrl)) {
                                    if (dismissUrlPattern == null || dismissUrlPattern.matcher(newUrl).matches()) {
                                        dismissWebpagePopupIn(webPagePopupData.getDismissUrlDelay());
                                    }
                                }
                            } else {
                                dismissWebpagePopup();
                            }
                        } catch (Throwable te) {
                            // Errors are reported and the popup is dismissed only while the screen
                            // is started. After stop they are ignored.
                            if (isStarted()) {
                                showNotification("Popup data error: " + te);
                                te.printStackTrace();
                                dismissWebpagePopup();
                            }
                        }
                    }
                });
            }

            // The page is preloaded while hidden, so a later click only has to make it visible.
            webPagePopup.setVisible(false);
            webPagePopup.setDisplayed(false);
            webPagePopup.loadUrl(webPagePopupData.getWebPagePopupUrl());
        }
    }

    public void showWebpagePopup() {
        // The flag keeps a second show from suspending the playlist and app bar again.
        if (!webPagePopupShown) {
            webPagePopupShown = true;
            getControlHandler().suspendAppBarHide();
            if (webPagePopup != null) {
                webPagePopup.setDimensions(width, height);
                webPagePopup.setVisible(true);
                webPagePopup.setDisplayed(true);

                // With a dismiss delay set, an inactivity timer starts that closes the popup once
                // no touch has happened for that long.
                Long dismissDelay = webPagePopupData.getDismissDelay();
                if (dismissDelay != null) {
                    dismissWebPagePopupOnInactivity(dismissDelay);
                }

            }
            playlistPresenter.suspend();
        }
    }

    public void dismissWebpagePopup() {

        // Pending dismiss timers are cancelled first, so a delayed dismissal cannot fire after the
        // popup was closed by another path.
        if (getView() != null) {
            getView().removeCallbacks(popupDismissHandler);
            getView().removeCallbacks(popupDismissOnInactivityHandler);
        }

        if (webPagePopupShown) {
            webPagePopupShown = false;
            getControlHandler().resumeAppBarHide();
            if (webPagePopup != null) {
                webPagePopup.setVisible(false);
                webPagePopup.setDisplayed(false);
            }
            playlistPresenter.resume();
        }
    }

    public void dismissWebpagePopupIn(long delay) {
        // Any earlier pending dismissal is removed before posting, so only one is ever queued and
        // the newest delay wins.
        getView().removeCallbacks(popupDismissHandler);
        getView().postDelayed(popupDismissHandler, delay);
    }


    final Runnable popupDismissHandler = this::dismissWebpagePopup;


    public void dismissWebPagePopupOnInactivity(long gracePeriod) {

        getView().removeCallbacks(popupDismissOnInactivityHandler);
        getView().postDelayed(popupDismissOnInactivityHandler, gracePeriod);
    }

    /**
     * Reschedules itself for the time left since the last touch. For example, with the last touch
     * at 10000, a delay of 5000 and the time now at 12000, it reposts for 3000. It dismisses once
     * nothing is left.
     */
    final Runnable popupDismissOnInactivityHandler = new Runnable() {
        @Override
        public void run() {
            if (webPagePopup != null) {
                long lastEventTimeout = webPagePopup.getLastTouchTimestamp() + webPagePopupData.getDismissDelay() - System.currentTimeMillis();
                if (lastEventTimeout > 0) {
                    getView().removeCallbacks(this);
                    getView().postDelayed(this, lastEventTimeout);
                } else {
                    dismissWebpagePopup();
                }
            }
        }
    };


    public IScreenControlHandler getControlHandler() {
        // A no-op handler is created on demand, so callers never get null, even after
        // setControlHandler(null).
        if (screenControlHandler == null) {
            screenControlHandler = new IScreenControlHandler() {
                @Override
                public void suspendAppBarHide() {

                }

                @Override
                public void resumeAppBarHide() {

                }
            };
        }
        return screenControlHandler;
    }

    IScreenControlHandler screenControlHandler;

    public void setControlHandler(IScreenControlHandler screenControlHandler) {
        this.screenControlHandler = screenControlHandler;
    }

    // ------ widgets --------

    public void prepareWidgetWebPagePopup() {
        // The widget popup is created once and reused. Its dismiss listener undoes the suspend
        // done in showWidgetWebpagePopup.
        if (widgetWebPagePopup == null) {
            widgetWebPagePopup = new WebpagePopup();
            widgetWebPagePopup.create(this, width, height);
            widgetWebPagePopup.setPopupListener(new WebpagePopup.WebPopupListener() {
                @Override
                public void onDismiss() {
                    getControlHandler().resumeAppBarHide();
                    playlistPresenter.resume();
                }
            });
        }
    }


    public void showWidgetWebpagePopup(WebPopupProperties properties) {
        // prepareWidgetWebPagePopup runs first, so the popup exists before show is called on it.
        prepareWidgetWebPagePopup();
        widgetWebPagePopup.show(properties);
        playlistPresenter.suspend();
        getControlHandler().suspendAppBarHide();
    }

}
