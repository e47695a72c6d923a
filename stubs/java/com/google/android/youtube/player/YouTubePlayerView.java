// Stand-in for the YouTube Android Player API, which is not served to this build.
// A plain black view where the YouTube renderer would draw. initialize() succeeds at once with a
// player that fetches and decodes nothing: a load reports loading, loaded and started to the
// listeners, play/pause report playing/paused, and no video ever ends.
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    public YouTubePlayerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, new Player(), false);
    }

    private static class Player implements YouTubePlayer {
        private PlayerStateChangeListener stateListener;
        private PlaybackEventListener playbackListener;
        private String loadedId;
        private boolean playing;

        @Override
        public void setPlayerStyle(PlayerStyle style) {
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playbackListener = listener;
        }

        @Override
        public void release() {
            playing = false;
            loadedId = null;
            stateListener = null;
            playbackListener = null;
        }

        @Override
        public void loadVideo(String videoId) {
            load(videoId);
        }

        @Override
        public void loadPlaylist(String playlistId) {
            load(playlistId);
        }

        private void load(String id) {
            loadedId = id;
            if (stateListener != null) {
                stateListener.onLoading();
                stateListener.onLoaded(id);
                stateListener.onVideoStarted();
            }
            play();
        }

        @Override
        public void play() {
            if (loadedId != null) {
                playing = true;
                if (playbackListener != null) {
                    playbackListener.onPlaying();
                }
            }
        }

        @Override
        public void pause() {
            if (playing) {
                playing = false;
                if (playbackListener != null) {
                    playbackListener.onPaused();
                }
            }
        }

        @Override
        public boolean isPlaying() {
            return playing;
        }

        @Override
        public boolean hasNext() {
            return false;
        }
    }
}
