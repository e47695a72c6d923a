package com.evbetia.player.platform.impl.ui.view.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.widget.VideoView;

import com.evbetia.player.app.conf.AppContext;

import java.util.HashSet;
import java.util.Set;

/**
 * A VideoView that covers the surface with a cover image (or the transition drawable) until the
 * video is seen playing, and then tells the cover remove listener.
 * <p>
 * Playing is seen when the position has advanced on "count" checks made every "delay" ms after
 * start, or, with "auto" set, as soon as the player reports that it renders the first frame.
 * Looping, volume and the video size are taken from the player when it is prepared.
 */
public class VideoPlayerView extends VideoView {

    public interface OnCoverRemoveListener {
        void onCoverRemove(VideoPlayerView view);
    }

    /** Views whose player is prepared and not released yet. */
    private static final Set<VideoPlayerView> livePlayers = new HashSet<>();

    MediaPlayer mediaPlayer;
    MediaPlayer.OnPreparedListener onPreparedListener;
    OnCoverRemoveListener onCoverRemoveListener;
    boolean keepAspectRatio = true;
    boolean forceMeasureByLayout;
    boolean looping;
    float volume = -1;
    int videoWidth;
    int videoHeight;
    Drawable transitionDrawable;
    Drawable coverDrawable;
    boolean coverShown;
    boolean videoVisible;
    boolean monitorAuto = true;
    int monitorDelay = 100;
    int monitorCount = 1;
    int monitorAdvances;
    int monitorLastPosition;
    boolean monitoring;

    public VideoPlayerView(Context context) {
        super(context);
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer = mp;
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                mp.setLooping(looping);
                if (volume >= 0) {
                    mp.setVolume(volume, volume);
                }
                synchronized (livePlayers) {
                    livePlayers.add(VideoPlayerView.this);
                }
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(mp);
                }
            }
        });
        super.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && monitorAuto && monitoring) {
                    onVideoVisible();
                }
                return false;
            }
        });
        // Added after VideoView's own callback, so the player is already released when this runs.
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                released();
            }
        });
    }

    /**
     * Waits until every prepared player is released, at most timeoutMs.
     *
     * @return true when none is left
     */
    public static boolean waitForRelease(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (livePlayers) {
            long left;
            while (!livePlayers.isEmpty() && (left = end - System.currentTimeMillis()) > 0) {
                livePlayers.wait(left);
            }
            return livePlayers.isEmpty();
        }
    }

    private void released() {
        stopMonitor();
        mediaPlayer = null;
        synchronized (livePlayers) {
            if (livePlayers.remove(this)) {
                livePlayers.notifyAll();
            }
        }
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        this.onPreparedListener = l;
    }

    public void setOnCoverRemoveListener(OnCoverRemoveListener onCoverRemoveListener) {
        this.onCoverRemoveListener = onCoverRemoveListener;
    }

    public void setKeepAspectRatio(boolean keepAspectRatio) {
        this.keepAspectRatio = keepAspectRatio;
        requestLayout();
    }

    /**
     * Measures to the size the layout gives instead of fitting the video inside it.
     */
    public void setForceMeasureByLayout(boolean forceMeasureByLayout) {
        this.forceMeasureByLayout = forceMeasureByLayout;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (keepAspectRatio && !forceMeasureByLayout) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        }
    }

    /**
     * Shown over the surface until the video plays when no cover image is set.
     */
    public void setTransitionDrawable(Drawable transitionDrawable) {
        this.transitionDrawable = transitionDrawable;
        if (coverDrawable == null) {
            showCover(transitionDrawable);
        }
    }

    /**
     * Shown over the surface until the video plays.
     */
    public void setCover(Bitmap cover) {
        coverDrawable = cover != null ? new BitmapDrawable(getResources(), cover) : null;
        showCover(coverDrawable != null ? coverDrawable : transitionDrawable);
    }

    private void showCover(Drawable drawable) {
        // A SurfaceView draws its background over the video, so nothing is shown once it plays.
        if (!videoVisible) {
            setBackground(drawable);
            coverShown = drawable != null;
        }
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(looping);
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * @param auto  trust the player's first-frame event
     * @param delay ms between position checks
     * @param count position advances needed before the video counts as playing
     */
    public void setMonitorParams(boolean auto, int delay, int count) {
        this.monitorAuto = auto;
        this.monitorDelay = Math.max(delay, 10);
        this.monitorCount = Math.max(count, 1);
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    @Override
    public void start() {
        super.start();
        stopMonitor();
        videoVisible = false;
        monitoring = true;
        monitorAdvances = 0;
        monitorLastPosition = getCurrentPosition();
        postDelayed(monitor, monitorDelay);
    }

    /**
     * Plays again from the start.
     */
    public void rewind() {
        seekTo(0);
        super.start();
    }

    @Override
    public void pause() {
        stopMonitor();
        super.pause();
    }

    @Override
    public void stopPlayback() {
        super.stopPlayback();
        released();
    }

    private void stopMonitor() {
        monitoring = false;
        removeCallbacks(monitor);
    }

    private final Runnable monitor = new Runnable() {
        @Override
        public void run() {
            if (!monitoring) {
                return;
            }
            int position = getCurrentPosition();
            if (isPlaying() && position > monitorLastPosition) {
                monitorAdvances++;
            }
            monitorLastPosition = position;
            if (monitorAdvances >= monitorCount) {
                onVideoVisible();
            } else {
                postDelayed(this, monitorDelay);
            }
        }
    };

    private void onVideoVisible() {
        stopMonitor();
        videoVisible = true;
        if (coverShown) {
            setBackground(null);
            coverShown = false;
        }
        AppContext.logger().debug(this, "video visible at " + getCurrentPosition());
        if (onCoverRemoveListener != null) {
            onCoverRemoveListener.onCoverRemove(this);
        }
    }
}
