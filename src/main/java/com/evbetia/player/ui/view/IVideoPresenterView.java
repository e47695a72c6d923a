/*
 * Video view contract that drives playback of a media file. Setup calls cover aspect ratio,
 * alignment, looping, volume and root scale, followed by start, stop and suspend. Transition hooks
 * ask whether a switch may leave or enter this view and let it prepare first. Playback events
 * reach the caller through the IVideoPlayerListener given to setPlayListener.
 */
package com.evbetia.player.ui.view;

import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.util.TimeCounter;

import java.io.File;

public interface IVideoPresenterView extends IView {

    /**
     * Callbacks carry an error code and message id, the start position with total duration, and a
     * TimeCounter when playback ends.
     */
    interface IVideoPlayerListener {
        void onPlayError(String message, int errorCode, int msgId);
        void onPlayStarting(int currentPosition, int totalDuration);
        void onPlayEnd(TimeCounter playCounter);
        void onBeforeStart();
        void onPrepared();
        void onSuspended();
    }

    void setKeepAspectRatio(boolean value);

    void setScaleType(ScaleAlignment horizontalAlignment, ScaleAlignment verticalAlignment);

    void setLooping(boolean value);

    void setRootScale(float unscaledWidth, float unscaledHeight, float rootScaleX, float rootScaleY);

    /**
     * Same arguments as setRootScale: width and height, then scale per axis.
     */
    void updateRootScale(float unscaledWidth, float unscaledHeight, float rootScaleX, float rootScaleY);

    void stop();

    void start();

    void suspend(boolean force);

    File getMedia();

    void init();

    boolean canTransitFrom(boolean force);

    boolean canTransitTo();

    void beforeTransitionFrom(TransitionType type);

    void beforeTransitionTo(TransitionType type);

    void beforeStart();

    void setTargetStartTime(long startAt);

    void setPlayListener(IVideoPlayerListener listener);

    void setVolume(float volume);

    boolean isCreateAheadMode();

    long getSyncLatencyOffset();
}
