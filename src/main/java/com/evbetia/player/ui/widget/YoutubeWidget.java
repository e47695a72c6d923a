/*
 * Shows one video, picked by the model's video id, in a platform video view that sits either
 * inside the widget's own view or in the root widget's overlay, where it is scaled by the root
 * scale. updateItemView builds or rebuilds the view hidden, start shows and plays it, stop halts
 * it, and destroy releases it. start and stop use the view without a null check, so updateItemView
 * must have run first. In overlay mode a scale change queues a relayout on the overlay, and player
 * errors are shown on the widget through setViewError.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.YoutubeWidgetModel;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IYoutubeView;
import com.evbetia.player.ui.widget.base.IScalable;
import com.evbetia.player.ui.widget.base.IWidgetChild;
import com.evbetia.player.ui.widget.base.WidgetBase;

public class YoutubeWidget extends WidgetBase<YoutubeWidgetModel> implements IScalable, IWidgetChild {
    private IYoutubeView youtubeView;
    /**
     * Copied from the view when it is created. When false, the view lives in the widget's own
     * layout and updateScale does nothing.
     */
    private boolean isOverlay = false;

    /**
     * A single instance is reused for every post. It reads youtubeView when it runs, so it lays
     * out whichever view is current at that moment.
     */
    Runnable playerLayoutUpdater = new Runnable() {
        @Override
        public void run() {
            updateOverlayLayout();
        }
    };

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends YoutubeWidgetModel> updateInfo) {
        YoutubeWidgetModel model = getModel();
        // Without a model nothing is built, and the base update is skipped as well.
        if (model == null) {
            return;
        }
        super.updateItemView(updateInfo);

        // Each update replaces the view rather than reusing it, so the old view is destroyed and
        // detached first.
        if (youtubeView != null) {
            youtubeView.destroy();
            youtubeView.removeFromParent();
        }
        youtubeView = Platform.UI.createYoutubeView(getPresenterView(), model.getVideoId());
        isOverlay = youtubeView.isOverlay();
        youtubeView.setErrorListener(new ErrorListener());
        // Kept hidden until start(), so a freshly built player does not appear before the widget
        // is started.
        youtubeView.setVisible(false);
        if (isOverlay) {
            RootWidget root = getRoot();
            youtubeView.setBackground(model.getBackgroundFill(), model.getFrameStroke());
            // Overlay views live outside the widget tree, so their size is multiplied by the root
            // scale here: a 400 by 300 model at root scale 1.5 by 2 becomes 600 by 600.
            youtubeView.setDimensions(model.width * root.getRootScaleX(), model.height * root.getRootScaleY());
            root.getOverlay().addView(youtubeView);
        } else {
            // Inside the widget tree the unscaled model size is used.
            youtubeView.setDimensions(model.width, model.height);
            addViewWithMargins(youtubeView);
        }
        // A replacement made while started plays at once, as start() would.
        if (isStarted()) {
            youtubeView.setVisible(true);
            youtubeView.start();
        }
    }

    @Override
    protected void updateBackground() {
        // Forces a fixed solid color onto the model itself before the base class applies the
        // background.
        getModel().setSolidBackgroundColor(0xFF000000);
        super.updateBackground();
    }

    @Override
    public void start() {
        // A second start is ignored, so the view is never started twice.
        if (isStarted()) {
            return;
        }
        super.start();
        youtubeView.setVisible(true);
        youtubeView.start();

    }

    @Override
    public void prepareTransitionFrom(ITransitionable.OnSuspendListener callback, TransitionType transitionType) {
        // Playback is halted before the base transition handling runs.
        stop();
        super.prepareTransitionFrom(callback, transitionType);
    }

    @Override
    public void stop() {
        // Only a started widget is stopped, so calling stop twice, or before start, touches
        // neither the base state nor the view.
        if (isStarted()) {
            super.stop();
            youtubeView.stop();
        }
    }

    @Override
    public void destroy() {
        // The view is released before the base teardown, and the field is cleared so later calls
        // see no view.
        if (youtubeView != null) {
            youtubeView.destroy();
            youtubeView = null;
        }
        super.destroy();
    }

    private void updateOverlayLayout() {
        // The root positions the overlay view from the model's geometry.
        getRoot().setOverlayLayout(youtubeView, getModel());
    }

    @Override
    public void updateScale(float rootScaleX, float rootScaleY) {
        // A view inside the widget tree follows the tree's own scaling, so only an overlay view
        // needs a relayout here.
        if (!isOverlay || youtubeView == null) {
            return;
        }

        // relayout the overlay on the overlay view's message queue
        getRoot().getOverlay().post(playerLayoutUpdater);
    }

    public boolean isOverlay() {
        return isOverlay;
    }

    /**
     * Routes player errors to the widget's error display.
     */
    private class ErrorListener implements IYoutubeView.YoutubeErrorListener {

        @Override
        public void onShowError(String error) {
            setViewError(error);
        }
    }
}
