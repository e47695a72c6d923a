package com.evbetia.player.platform.impl.media;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.update.IThreadManager;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Cover frames of video files, cached under the app's cache folder in "video-frames". A loader
 * whose frame is not cached yet starts grabbing it in the background, so the frame is there the
 * next time the video is prepared.
 */
public class FrameManager {

    /**
     * Called on the main thread with the frame, or with null when it can't be read.
     */
    public interface OnFrameReady {
        void onFrameReady(Bitmap frame);
    }

    private static final String CACHE_DIR = "video-frames";

    /** Cache files being written, so one frame is grabbed once at a time. */
    private static final Set<File> pending = new HashSet<>();

    public FrameLoader createFrameLoader(File media, long positionMs) {
        File cacheDir = new File(AndroidAppContext.getInstance().getContext().getCacheDir(), CACHE_DIR);
        FrameLoader loader = new FrameLoader(media, positionMs, cacheDir);
        if (!loader.cacheImageExists()) {
            createCachedFrame(loader, cacheDir);
        }
        return loader;
    }

    /**
     * Decodes the cached frame on the executor and hands it to the callback on the main thread of
     * the owner view.
     */
    public void loadCachedFrame(final FrameLoader loader, View owner, IThreadManager executor, final OnFrameReady callback) {
        final Handler handler = new Handler(owner.getContext().getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap frame = null;
                try {
                    frame = loader.loadCachedImage();
                } catch (Throwable e) {
                    AppContext.logger().error(FrameManager.this, "can't load cached frame " + loader.getCacheFile(), e);
                }
                final Bitmap result = frame;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFrameReady(result);
                    }
                });
            }
        });
    }

    private void createCachedFrame(final FrameLoader loader, final File cacheDir) {
        final File cacheFile = loader.getCacheFile();
        synchronized (pending) {
            if (!pending.add(cacheFile)) {
                return;
            }
        }
        AppContext.getInstance().getUpdateManager().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
                        AppContext.logger().warn(FrameManager.this, "can't create frame cache folder " + cacheDir);
                        return;
                    }
                    loader.createCacheImage();
                    AppContext.logger().debug(FrameManager.this, "cached frame of " + loader.getMedia().getName() + " at " + loader.getTargetPosition());
                } catch (Throwable e) {
                    AppContext.logger().warn(FrameManager.this, "can't cache frame of " + loader.getMedia().getName(), e);
                } finally {
                    synchronized (pending) {
                        pending.remove(cacheFile);
                    }
                }
            }
        });
    }
}
