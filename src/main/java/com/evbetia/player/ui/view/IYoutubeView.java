/*
 * Region view contract for a video named by videoId, with start, stop, destroy and an error label
 * listener.
 */
package com.evbetia.player.ui.view;

public interface IYoutubeView extends IRegionView {

    void setErrorListener(YoutubeErrorListener l);

    interface YoutubeErrorListener {
        public void onShowError(String label);
    }

    String videoId();

    void start();

    void stop();

    boolean isOverlay();

    void destroy();
}
