/*
 * Wraps a YouTube player view in a frame layout and keeps one video or playlist playing while the
 * view is started and its host is not paused. The constructor builds the player view and starts
 * asynchronous initialization; the success callback stores the player, installs listeners and
 * calls play(), which loads the content at most once per 4000 ms and otherwise posts a delayed
 * retry. start(), stop() and the pause/resume listener set the isStopped and isSuspended flags
 * that gate play() and retry scheduling. Error callbacks set the error flags, hide the view and
 * report messages to the error listener. destroy() releases the player, and an initialization
 * result that arrives later releases its player at once.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.evbetia.player.app.IPauseResumeListener;
import com.evbetia.player.app.IPlayStateDispatcher;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;
import com.evbetia.player.platform.impl.ui.bridge.RegionViewBridge;
import com.evbetia.player.ui.view.IYoutubeView;

public class YoutubeView extends FrameLayout {

    private String videoId;

    /**
     * Set only for error reasons outside the known list in onError; while set, resume goes through
     * play() instead of continuing the player, and hideError() clears it.
     */
    private boolean isNetError = false;
    /**
     * Set by every onError and by initialization failure; together with isNetError it stops the
     * automatic restart at video end until hideError() runs.
     */
    private boolean isError = false;
    /**
     * Set when a video starts and cleared when the content is restarted at its end; it picks the
     * resume path in the pause/resume listener.
     */
    private boolean isPlayStarted = false;
    /**
     * True while the host dispatcher reports a pause; play() and schedulePlayRetry() do nothing
     * while it is set.
     */
    private boolean isSuspended = false;
    /**
     * Starts true, so nothing loads until start() is called, even if initialization finishes
     * first.
     */
    private boolean isStopped = true;
    /**
     * Set by destroy(); a player delivered after that is released instead of stored.
     */
    private boolean isTerminated = false;

    private YouTubePlayerView playerView;
    private YouTubePlayer player;

    YoutubeViewBridge viewBridge = new YoutubeViewBridge(this);
    IYoutubeView.YoutubeErrorListener errorListener = null;
    /**
     * Only buffering changes anything: the player's progress bar is shown while buffering and
     * hidden otherwise; the other events are ignored.
     */
    YouTubePlayer.PlaybackEventListener playbackListener = new YouTubePlayer.PlaybackEventListener() {
        @Override
        public void onPlaying() {
        }

        @Override
        public void onPaused() {
        }

        @Override
        public void onStopped() {
        }

        @Override
        public void onBuffering(boolean b) {
            try {
                // After destroy() playerView is null, so the cast chain throws,
                // findProgressBar(null) returns null and nothing is changed.
                ViewGroup root = playerView;
                ProgressBar progress = null;

                // Toggle the player's own progress bar at its known position, searching the tree if the layout differs
                try {
                    // A ClassCastException or NullPointerException anywhere along this child path
                    // sends the lookup to the depth-first search below.
                    progress = (ProgressBar) ((ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(3)).getChildAt(2);
                } catch (Throwable ex) {
                    progress = findProgressBar(root);
                }

                if (progress != null) {
                    progress.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public void onSeekTo(int i) {

        }

        // Depth-first search in child order, checking the node itself first; it returns the first
        // ProgressBar found, or null for a null node, a non-group leaf or a tree without one.
        private ProgressBar findProgressBar(View root) {
            if (root instanceof ProgressBar) {
                return (ProgressBar) root;
            } else if (root instanceof ViewGroup) {
                ViewGroup rootView = (ViewGroup) root;
                for (int i = 0; i < rootView.getChildCount(); i++) {
                    ProgressBar pb = findProgressBar(rootView.getChildAt(i));
                    if (pb != null) {
                        return pb;
                    }
                }
                return null;
            } else {
                return null;
            }
        }
    };

    /**
     * Keeps at most one retry posted; schedulePlayRetry() skips while it is true and cancelRetry()
     * resets it.
     */
    boolean isPlayRetryQueued = false;
    private Runnable playRetryRunner = new Runnable() {
        @Override
        public void run() {
            // Cleared before play() so that play() can queue a new retry if it is throttled again.
            isPlayRetryQueued = false;
            play();
        }
    };
    /**
     * Time of the last load in elapsedRealtime milliseconds; starting at 0 lets the first play()
     * load at once unless the device booted under 4000 ms ago.
     */
    long lastPlayTime = 0;

    public YoutubeView(Context context, String videoId) {
        super(context);
        this.videoId = videoId;
        createView(context);
    }

    public IYoutubeView.YoutubeErrorListener getErrorListener() {
        return errorListener;
    }

    public void setErrorListener(IYoutubeView.YoutubeErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public YouTubePlayer getPlayer() {
        return player;
    }

    public String getVideoId() {
        return videoId;
    }

    protected void createView(Context context) {
        // Clearing first means calling createView again leaves a single player view as the only
        // child.
        removeAllViews();
        this.addView(playerView = createPlayerView(context));
    }

    protected YouTubePlayerView createPlayerView(Context context) {
        logTrace("createView");
        // When the given context is not a YouTubeBaseActivity, the current player activity from
        // the app context is used if there is one; otherwise the original context is kept.
        if (!(context instanceof YouTubeBaseActivity)) {
            Activity currentPlayer = AndroidAppContext.getInstance().getCurrentPlayer();
            if (currentPlayer != null) {
                context = currentPlayer;
            }
        }
        playerView = new YouTubePlayerView(context);
        // Initialization completes asynchronously; its result reaches this view's private
        // callbacks through the one-shot OnInitializedListener.
        playerView.initialize("YOUR_YOUTUBE_API_KEY", new OnInitializedListener(this));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        playerView.setLayoutParams(lp);
        return playerView;
    }

    /**
     * A restored player is stored but gets no style, listeners or load here.
     */
    private void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean restored) {
        logTrace("player onInitializationSuccess wasRestored=" + restored);
        if (!isTerminated) {
            this.player = player;
            if (!restored) {
                player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
                player.setPlayerStateChangeListener(new PlayerStateChangeListener());
                player.setPlaybackEventListener(playbackListener);
                play();
            }
        } else {
            // The view was destroyed before initialization finished, so the new player is released
            // rather than kept.
            player.release();
        }
    }

    /**
     * Each known initialization result maps to a message; no retry is scheduled, so the view stays
     * hidden with isError set.
     */
    private void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error) {
        String msg;
        switch (error) {
            case CLIENT_LIBRARY_UPDATE_REQUIRED:
                msg = "Player is out of date (library upgrade required)";
                break;
            case DEVELOPER_KEY_INVALID:
                msg = "Player is out of date (key is not valid)";
                break;
            case ERROR_CONNECTING_TO_SERVICE:
                msg = "Error connecting to YouTube service, try to restart device and/or reinstall YouTube";
                break;
            case INVALID_APPLICATION_SIGNATURE:
                msg = "Player is out of date (app signature is not valid)";
                break;
            case NETWORK_ERROR:
                msg = "Network error";
                break;
            case SERVICE_DISABLED:
                msg = "YouTube is disabled on device";
                break;
            case SERVICE_INVALID:
                msg = "YouTube version is not valid, please upgrade";
                break;
            case SERVICE_MISSING:
                msg = "YouTube app on device is not installed or out of date, please install";
                break;
            case SERVICE_VERSION_UPDATE_REQUIRED:
                msg = "YouTube app on device is out of date, please upgrade";
                break;
            default:
                msg = "YouTube internal error (" + error.name() + ")";
        }
        this.showError(msg);
        isError = true;
    }

    /**
     * Delay is in milliseconds: 4000 after a throttled play() and 15000 after a network or service
     * error. Nothing is posted while stopped, suspended or already queued.
     */
    private void schedulePlayRetry(int delay) {
        if (!isStopped && !isSuspended) {
            if (!isPlayRetryQueued) {
                logTrace("schedulePlayRetry");
                isPlayRetryQueued = true;
                postDelayed(playRetryRunner, delay);
            } else {
                logTrace("schedulePlayRetry - already queued, skip");
            }
        } else {
            logTrace("schedulePlayRetry - stopped or suspended, skip");
        }

    }

    public boolean hasError() {
        return isError || isNetError;
    }

    /**
     * The listener receives the message and the whole view is set to GONE until hideError() makes
     * it visible again.
     */
    private void showError(String msg) {
        if (errorListener != null) {
            errorListener.onShowError(msg);
        }
        setVisibility(GONE);
        logTrace("SHWERR " + msg);
    }

    /**
     * A null message tells the listener to clear its error display; both error flags are reset
     * here.
     */
    private void hideError() {
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }
        if (errorListener != null) {
            errorListener.onShowError(null);
        }
        isError = false;
        isNetError = false;
        logTrace("HIDERR ");
    }

    /**
     * Example: play() at 10000 ms loads and records 10000; a call at 12000 (2000 ms later) posts a
     * retry for 16000, and there 6000 > 4000, so the content loads again.
     */
    private void play() {
        if (isStopped || isSuspended) {
            return;
        }
        logTrace("play()");
        // Clearing the error first makes a view hidden by an earlier error visible before the new
        // load.
        hideError();
        if (SystemClock.elapsedRealtime() - lastPlayTime > 4000) {
            lastPlayTime = SystemClock.elapsedRealtime();
            // IDs beginning with "PL" are loaded as playlists, for example "PLx" goes to
            // loadPlaylist, and any other ID is loaded as a single video.
            if (!videoId.startsWith("PL")) {
                player.loadVideo(videoId);
            } else {
                player.loadPlaylist(videoId);
            }
        } else {
            logTrace("!!play re-invoked in less than 4000 sec, scheduling re-invoke");
            schedulePlayRetry(4000);
        }
    }

    /**
     * Removing the posted runnable and resetting the flag together keeps a later
     * schedulePlayRetry() from being skipped as already queued.
     */
    private void cancelRetry() {
        YoutubeView.this.removeCallbacks(playRetryRunner);
        isPlayRetryQueued = false;
    }

    /**
     * Registered with the host dispatcher in start() and removed in stop(), so pause and resume
     * events arrive only while the view is started.
     */
    IPauseResumeListener pauseResumeListener = new IPauseResumeListener() {
        @Override
        public void onResume() {
            logTrace("**********on state resume");
            isSuspended = false;
            if (YoutubeView.this.player != null) {
                // After the video has started without a network error, resume continues the same
                // player. Otherwise, it goes through play() and its throttle.
                if (isPlayStarted && !isNetError) {
                    hideError();
                    YoutubeView.this.player.play();
                } else {
                    play();
                }
            }
        }

        @Override
        public void onPause() {
            logTrace("**********on state pause");
            isSuspended = true;
            // The player itself is not paused here; only a pending retry is cancelled, and
            // isSuspended blocks new loads.
            cancelRetry();
        }
    };

    /**
     * Acts only when stopped. The dispatcher's current pause state is read before isStopped is
     * cleared so a paused host does not start playback; if the player is not ready yet, the
     * initialization callback calls play() later.
     */
    public void start() {
        if (isStopped) {
            logTrace("YouTubeView start");
            if (getContext() instanceof IPlayStateDispatcher) {
                IPlayStateDispatcher disp = (IPlayStateDispatcher) getContext();
                isSuspended = disp.isPaused();
                disp.addPauseResumeListener(pauseResumeListener);
            }
            isStopped = false;
            if (player != null && !player.isPlaying()) {
                play();
            }
        }
    }

    /**
     * Pauses but keeps the player, so a later start() can play it again.
     */
    public void stop() {
        if (!isStopped) {
            isStopped = true;
            logTrace("YouTubeView stop");
            cancelRetry();
            if (getContext() instanceof IPlayStateDispatcher) {
                IPlayStateDispatcher disp = (IPlayStateDispatcher) getContext();
                disp.removePauseResumeListener(pauseResumeListener);
            }
            if (player != null)
                player.pause();
        }
    }

    public void destroy() {
        logTrace("YouTubeView destroy");

        // Stopping first unregisters the pause/resume listener and cancels any retry before the
        // player is released.
        if (!isStopped) {
            stop();
        }

        if (playerView != null) {
            removeView(playerView);
            if (player != null) {
                // The state listener is cleared before release so no end or error callback reaches
                // this view afterwards.
                player.setPlayerStateChangeListener(null);
                player.release();
            }
            player = null;
            playerView = null;
            errorListener = null;
            pauseResumeListener = null;
            playRetryRunner = null;
        }

        // Set even when the player view was already gone, so a late initialization result is
        // always released.
        isTerminated = true;
    }

    public YoutubeViewBridge getYouTubeViewBridge() {
        return viewBridge;
    }

    protected void logTrace(String msg) {
        AppContext.logger().trace(YoutubeView.class.getSimpleName(), msg);
    }

    /**
     * Holds the view only until the first callback and then drops it, so any later callback is
     * ignored and the view is no longer referenced.
     */
    private static class OnInitializedListener implements YouTubePlayer.OnInitializedListener {
        private YoutubeView youtubeView;

        public OnInitializedListener(YoutubeView youtubeView) {
            this.youtubeView = youtubeView;
        }

        @Override
        public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean b) {
            if (youtubeView != null) {
                youtubeView.onInitializationSuccess(provider, youTubePlayer, b);
            }
            youtubeView = null;
        }

        @Override
        public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
            if (youtubeView != null) {
                youtubeView.onInitializationFailure(provider, youTubeInitializationResult);
            }
            youtubeView = null;
        }
    }

    class PlayerStateChangeListener implements YouTubePlayer.PlayerStateChangeListener {
        @Override
        public void onLoading() {
            logTrace("----loading");
        }

        @Override
        public void onLoaded(String s) {
            logTrace("----loaded " + s);
        }

        @Override
        public void onAdStarted() {
        }

        @Override
        public void onVideoStarted() {
            isPlayStarted = true;
            logTrace("----started");
        }

        @Override
        public void onVideoEnded() {
            logTrace("----ended");
            // Restarts only after the last item, while started, without an error and not
            // suspended; the restart still goes through the 4000 ms throttle in play().
            if (player != null && !player.hasNext() && !isStopped && !hasError() && !isSuspended) {
                isPlayStarted = false;
                logTrace("video or playlist ended, restarting");
                play();
            }
        }

        @Override
        public void onError(YouTubePlayer.ErrorReason errorReason) {
            // Set for every reason, including the listed ones that return early, so hasError()
            // stays true until the next hideError().
            isError = true;
            switch (errorReason) {
                case EMBEDDING_DISABLED:
                    showError("Embedding is disabled for the movie");
                    return;
                case BLOCKED_FOR_APP:
                    showError("Blocked");
                    return;
                case NOT_PLAYABLE:
                    showError("Content is not playable");
                    return;
                case UNAUTHORIZED_OVERLAY:
                    showError("Some content is above YouTube, ensure is on top and inside screen");
                    return;
                case PLAYER_VIEW_TOO_SMALL:
                    showError("Widget size is too small for YouTube");
                    return;
                case EMPTY_PLAYLIST:
                    showError("Playlist is empty");
                    return;
                case AUTOPLAY_DISABLED:
                    showError("Autoplay is disabled");
                    return;
                case USER_DECLINED_RESTRICTED_CONTENT:
                    showError("The owner is restricted this content");
                    return;
                case USER_DECLINED_HIGH_BANDWIDTH:
                    showError("The owner is restricted bandwidth for this content");
                    return;
                default:
                    break;
            }
            // Any other reason is taken as a network or service error and retried in 15000 ms
            // if the view is started and not paused.
            isNetError = true;
            showError("Network or service error, will retry later");
            schedulePlayRetry(15000);
        }
    }

    /**
     * Exposes the view to the region layer, forwarding start, stop, destroy, the error listener
     * and the video ID to it.
     */
    public static class YoutubeViewBridge extends RegionViewBridge implements IYoutubeView {
        YoutubeView view;

        public YoutubeViewBridge(YoutubeView view) {
            super(view);
            this.view = view;
        }

        @Override
        public void setErrorListener(IYoutubeView.YoutubeErrorListener listener) {
            view.setErrorListener(listener);
        }

        @Override
        public void start() {
            view.start();
        }

        @Override
        public void stop() {
            view.stop();
        }

        @Override
        public void destroy() {
            view.destroy();
        }

        @Override
        public String videoId() {
            return view.getVideoId();
        }

        @Override
        public void setBackground(IFillData bg, IStrokeData stroke) {
            super.setBackground(bg, stroke);
            // With a stroke set, the player is inset by one pixel on every side.
            if (stroke != null) {
                view.setPadding(1, 1, 1, 1);
            }
        }

        @Override
        public boolean isOverlay() {
            return true;
        }
    };
}
