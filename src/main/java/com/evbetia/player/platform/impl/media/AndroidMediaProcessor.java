package com.evbetia.player.platform.impl.media;

import android.media.MediaMetadataRetriever;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.IMediaProcessor;
import com.evbetia.player.platform.IOfflineSupport;

import java.io.File;
import java.util.Set;

/**
 * Media processor of the Android platform, handed out by the app context's getMediaPreprocessor.
 * It gives a media file its play duration in ms.
 */
public class AndroidMediaProcessor implements IMediaProcessor {

    /**
     * Downloaded media are played as they are, so there is nothing to prepare.
     */
    @Override
    public void processMedia(IAppContext context, String mediaKey, Set<String> bitRates) {
    }

    /**
     * An image gets the configured image play duration, a video its length read from its
     * metadata. A file of another type, or a video whose length cannot be read, gives 0.
     */
    @Override
    public long getMediaDuration(File mediaFile, IAppContext context) {
        if (MediaType.isImageFileName(mediaFile.getName()))
            return IOfflineSupport.OfflineSettings.getImagePlayDuration(context);
        if (!MediaType.isVideoFileName(mediaFile.getName()))
            return 0L;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mediaFile.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null ? Long.parseLong(duration) : 0L;
        } catch (RuntimeException e) {
            AppContext.logger().warn(this, "cannot read the duration of " + mediaFile, e);
            return 0L;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                AppContext.logger().warn(this, "cannot release the retriever of " + mediaFile, e);
            }
        }
    }
}
