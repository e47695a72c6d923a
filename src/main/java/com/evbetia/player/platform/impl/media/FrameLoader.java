package com.evbetia.player.platform.impl.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * One frame of a video file, kept as a JPEG in a cache file. The cache file name carries the
 * media path, size, modification time and position, so a changed media file gets a new frame.
 */
public class FrameLoader {

    private final File media;
    private final long targetPosition;
    private final File cacheFile;

    FrameLoader(File media, long targetPositionMs, File cacheDir) {
        this.media = media;
        this.targetPosition = targetPositionMs;
        this.cacheFile = new File(cacheDir, Integer.toHexString(media.getAbsolutePath().hashCode()) + "_"
                + media.length() + "_" + media.lastModified() + "_" + targetPositionMs + ".jpg");
    }

    public boolean cacheImageExists() {
        return cacheFile.isFile();
    }

    /**
     * Position of the frame in the video, in ms.
     */
    public long getTargetPosition() {
        return targetPosition;
    }

    File getMedia() {
        return media;
    }

    File getCacheFile() {
        return cacheFile;
    }

    /**
     * Decodes the cached frame; null when it is missing or unreadable.
     */
    Bitmap loadCachedImage() {
        return BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
    }

    /**
     * Grabs the frame from the video and stores it in the cache. The file is written under a
     * temporary name and renamed, so a half-written frame is never read.
     */
    void createCacheImage() throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap frame;
        try {
            retriever.setDataSource(media.getAbsolutePath());
            frame = retriever.getFrameAtTime(targetPosition * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } finally {
            retriever.release();
        }
        if (frame == null) {
            throw new IOException("no frame at " + targetPosition + " ms in " + media.getName());
        }
        File tmp = new File(cacheFile.getParentFile(), cacheFile.getName() + ".tmp");
        try {
            OutputStream os = new FileOutputStream(tmp);
            try {
                frame.compress(Bitmap.CompressFormat.JPEG, 90, os);
            } finally {
                os.close();
            }
        } finally {
            frame.recycle();
        }
        if (!tmp.renameTo(cacheFile)) {
            tmp.delete();
            throw new IOException("can't store frame " + cacheFile);
        }
    }
}
