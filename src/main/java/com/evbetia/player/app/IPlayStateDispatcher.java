package com.evbetia.player.app;

/**
 * Interface capable of dispatching pause/resume events.
 */
public interface IPlayStateDispatcher {

    /**
     * Whether playing is currently paused.
     */
    boolean isPaused();

    /**
     * Add listener.
     */
    void addPauseResumeListener(IPauseResumeListener listener);

    /**
     * Remove listener.
     */
    void removePauseResumeListener(IPauseResumeListener listener);
}
