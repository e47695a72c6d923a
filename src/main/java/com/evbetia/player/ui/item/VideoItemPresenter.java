/*
 * Presents a video playlist item by building a platform video view from the model's local media
 * file, setting its scale, volume and root size, and adding it to the presenter's container view.
 * The view is built when the model finishes loading or when start runs, and it is torn down on
 * stop. The field holds at most one view, because createVideo destroys any existing one first.
 * Transition calls are forwarded to the view when it exists. The inner listener feeds playback
 * events back into error text, prepare and suspend state, and play reports.
 */
package com.evbetia.player.ui.item;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.item.VideoItem;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.PlaylistPresenter;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.ISizeable;
import com.evbetia.player.ui.view.IVideoPresenterView;
import com.evbetia.player.ui.view.ScaleAlignment;
import com.evbetia.player.util.TimeCounter;

import java.io.File;

public class VideoItemPresenter extends PlaylistItemPresenter<VideoItem> implements ISizeable {
    /**
     * Prefix of the error text set when the model has no media. After a successful load,
     * createVideo clears a view error only if it starts with this prefix, so other errors stay
     * visible.
     */
    public static final String ERROR_NO_MEDIA = "no media loaded";
    /**
     * The current video view, or null before creation and after destroyVideo. The transition
     * methods below choose their branch on whether this is null.
     */
    IVideoPresenterView videoPresenterView;
    /**
     * One listener instance is reused for every view created. destroyVideo detaches it, so a
     * torn-down view no longer reports back.
     */
    protected OnPresenterPlayListener playerListener = new OnPresenterPlayListener();
    /**
     * The last size passed to setSize, where zero means not yet known. createVideo applies the
     * root scale only when both width and height are positive.
     */
    int width = 0;
    int height = 0;

    public VideoItemPresenter(PlaylistPresenter playlistPresenter) {
        super(playlistPresenter);
    }

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends VideoItem> updateInfo) {
        // Builds the view only once loading has finished and only if none exists, so repeated
        // model updates do not restart playback.
        if (this.videoPresenterView == null && getModel().isLoadComplete()) {
            createVideo();
        }
    }

    protected void createVideo() {
        // Releasing any previous view first means calling this again replaces the view instead of
        // leaving an old one attached and playing.
        destroyVideo();
        VideoItem model = getModel();
        // With no model, or no container to add the view into, there is nothing to build, and any
        // old view has already been destroyed above.
        if (model == null || getPresenterView() == null) {
            return;
        }
        File localFile = model.getMedia();
        if (localFile != null) {
            String error = getViewError();
            if (error != null && error.startsWith(ERROR_NO_MEDIA)) {
                clearViewError();
            }
            // Grants read permission to all users, not only the owner, since ownerOnly is false.
            localFile.setReadable(true, false);
            videoPresenterView = this.createVideoPresenter(localFile);
            videoPresenterView.setPlayListener(playerListener);
            ScaleAlignment scaleTypeX = model.getScaleTypeX();
            ScaleAlignment scaleTypeY = model.getScaleTypeY();
            // Scale is set only when at least one axis is configured, and a missing axis falls
            // back to FIT_CENTER. For example, with only Y configured the call is (FIT_CENTER, Y).
            // With neither configured, setScaleType is not called at all.
            if (scaleTypeX != null || scaleTypeY != null) {
                if (scaleTypeX == null) {
                    scaleTypeX = ScaleAlignment.FIT_CENTER;
                }
                if (scaleTypeY == null) {
                    scaleTypeY = ScaleAlignment.FIT_CENTER;
                }
                videoPresenterView.setScaleType(scaleTypeX, scaleTypeY);
            }
            videoPresenterView.setVolume(model.getSoundVolume());
            // Applies a size that arrived through setSize before the view existed. Otherwise
            // sizing waits for the next setSize, which calls updateRootScale on the live view.
            if (width > 0 && height > 0) {
                videoPresenterView.setRootScale(width, height, 1f, 1f);
            }
            // init runs after every setting has been applied and before the view is attached to
            // the container.
            videoPresenterView.init();
            getPresenterView().addView(videoPresenterView);
        }
        else {
            setViewError(ERROR_NO_MEDIA + " " + getModel().getDisplayName());
        }
    }

    /**
     * Overridable factory for the video view. By default it asks the platform UI layer for a view
     * bound to this presenter's view and the given file.
     */
    protected IVideoPresenterView createVideoPresenter(File localFile) {
        return Platform.UI.createVideoView(getView(), localFile);
    }

    @Override
    public void beforeTransitionFrom(TransitionType type) {
        super.beforeTransitionFrom(type);
        if (videoPresenterView != null)
            videoPresenterView.beforeTransitionFrom(type);
    }

    @Override
    public void beforeTransitionTo(TransitionType type) {
        super.beforeTransitionTo(type);
        if (videoPresenterView != null)
            videoPresenterView.beforeTransitionTo(type);
    }

    protected void destroyVideo() {
        if (videoPresenterView != null) {
            videoPresenterView.stop();
            videoPresenterView.setPlayListener(null);
            videoPresenterView.removeFromParent();
            videoPresenterView = null;
        }
    }

    @Override
    public void start() {
        // Makes start idempotent, so a second call does not restart the base presenter or the
        // video.
        if (isStarted()) {
            return;
        }
        super.start();
        if (getModel().getMedia() != null) {
            File localFile = getModel().getMedia();
            if (isLogDebug())
                logDebug("starting video " + localFile + " " + (localFile != null ? localFile.length() + " bytes " : ""));
            // Rebuilds the view if loading finished before a container existed or if stop
            // destroyed it.
            if (this.videoPresenterView == null) {
                createVideo();
            }
            // createVideo can leave the field null, for example when there is no container, so the
            // view is checked again before starting.
            if (videoPresenterView != null) {
                videoPresenterView.beforeStart();
                videoPresenterView.start();
            }
        } else {
            logError("video start - no media");
        }
    }

    @Override
    public void stop() {
        // The view is destroyed even when the item was never started, so a view built on load
        // completion is also released.
        destroyVideo();
        if (isStarted()) {
            super.stop();
            if (getModel().getMedia() != null) {
                File localFile = getModel().getMedia();
                logDebug("video stop " + localFile.getName());
            }
        }
    }

    @Override
    public void prepareTransitionTo(ITransitionable.OnPrepareListener listener, TransitionType transitionType, TransitionConf transitionConf) {
        // With a view, readiness arrives later through the play listener's onPrepared, which calls
        // presenterState.onPrepared. Without a view, the base class handles it.
        if (videoPresenterView != null)
            presenterState.setOnPreparedListener(listener);
        else
            super.prepareTransitionTo(listener, transitionType, transitionConf);
    }

    @Override
    public void prepareTransitionFrom(ITransitionable.OnSuspendListener listener, TransitionType transitionType) {
        if (videoPresenterView != null) {
            presenterState.setOnSuspendedListener(listener);
            // The suspend flag is true for every type except COVER. Completion comes back through
            // the listener's onSuspended.
            videoPresenterView.suspend(!TransitionType.COVER.equals(transitionType));
        }
        else
            super.prepareTransitionFrom(listener, transitionType);
    }

    @Override
    public boolean canTransitTo(TransitionType transitionType) {
        // Without a view the item takes part in no transition, and canTransitFrom below likewise
        // returns false.
        return videoPresenterView != null ? videoPresenterView.canTransitTo() : false;
    }

    @Override
    public boolean canTransitFrom(TransitionType transitionType) {
        return videoPresenterView != null ? videoPresenterView.canTransitFrom(!TransitionType.COVER.equals(transitionType)) : false;
    }

    protected void reportPlayEnd(TimeCounter timeCounter) {
        PlaylistItem model = getModel();
        // A play is reported only when reporting is enabled, at least one play was counted, the
        // playlist presenter and model exist, and the model collects statistics.
        if (isPlayReportEnabled() && timeCounter.getCount() > 0 && playlistPresenter != null && model != null && model.collectStatistics) {
            logDebug("report play end " + timeCounter.getCount() + " " + timeCounter.getTotalTime());
            playlistPresenter.reportPlay(model.getPlaylistKey(), model.getMediaKey(), timeCounter.getTotalTime(), timeCounter.getCount());
        } else if (timeCounter.getCount() > 0) {
            logDebug("skip report play end (reporting disabled) " + timeCounter.getCount() + " " + timeCounter.getTotalTime());
        }
        // The counter is reset on every call, reported or not, so each report covers only the
        // plays since the previous one.
        timeCounter.reset();
    }

    protected class OnPresenterPlayListener implements IVideoPresenterView.IVideoPlayerListener {
        VideoItemPresenter thisPresenter = VideoItemPresenter.this;
        @Override
        public void onBeforeStart() {
        }

        @Override
        public void onPlayStarting(int width, int height) {
            // When playback begins, both the model's error text and the view error are cleared,
            // which removes an earlier no-media or play error.
            ModelElement videoItem = thisPresenter.getModel();
            if (videoItem != null) {
                videoItem.setErrorText(null);
            }
            thisPresenter.clearViewError();
        }

        @Override
        public void onPlayError(String error, int what, int extra) {
            // For an item with order key 3 and error "io", this gives "Playlist item 3: could not
            // play video (io)".
            String message = "Playlist item " + getModel().getOrderKey() + ": could not play video (" + error + ")";
            logError(message);
            thisPresenter.setViewError(message);
        }

        @Override
        public void onPlayEnd(TimeCounter timeCounter) {
            thisPresenter.reportPlayEnd(timeCounter);
        }

        @Override
        public void onPrepared() {
            thisPresenter.presenterState.onPrepared();
        }

        @Override
        public void onSuspended() {
            thisPresenter.presenterState.onSuspended();
        }
    }

    @Override
    public void setSize(int width, int height) {
        // Only a real size change does any work. The live view is resized with updateRootScale,
        // while a newly created view uses setRootScale.
        if (!(this.width == width && this.height == height)) {
            this.width = width;
            this.height = height;
            if (this.videoPresenterView != null) {
                this.videoPresenterView.updateRootScale(width, height, 1f, 1f);
            }
        }
    }

}
