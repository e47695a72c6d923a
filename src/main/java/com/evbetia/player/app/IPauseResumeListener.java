package com.evbetia.player.app;

/**
 * Interface for clients requiring to be notified on pause/resume events.
 */
public interface IPauseResumeListener {

    /**
     * Invoked on pause event.
     */
    void onPause();

    /**
     * Invoked on resume event.
     */
    void onResume();
}
