package com.evbetia.player.ui.view;

import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.util.TimeCounter;

import java.io.File;

public interface IVideoPresenterView extends IView {

    /**
     * Playback callbacks; onPlayStarting gives the current position and total duration,
     * onPlayError gives message, error code and message id.
     */
    interface IVideoPlayerListener {
        void onPlayError(String message, int errorCode, int msgId);
        void onPlayStarting(int currentPosition, int totalDuration);
        void onPlayEnd(TimeCounter playListener);
        void onBeforeStart();
        void onPrepared();
        void onSuspended();
    }

    void setKeepAspectRatio(boolean value);

    void setScaleType(ScaleAlignment scale, ScaleAlignment spaceFill);

    void setLooping(boolean value);

    void setRootScale(float scaleX, float scaleY, float width, float height);

    /**
     * Same arguments as setRootScale: scale per axis, then width and height.
     */
    void updateRootScale(float scaleX, float scaleY, float width, float height);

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
