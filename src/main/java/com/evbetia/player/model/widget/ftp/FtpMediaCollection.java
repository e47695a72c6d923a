/*
 * Playlist collection for FTP media that advances by each item's own timeline duration. Both
 * URL-based ways of adding items throw, so this class cannot build items from URLs.
 */
package com.evbetia.player.model.widget.ftp;

import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.base.WidgetModel;

import java.util.List;

public class FtpMediaCollection extends WebMediaCollection {

    public FtpMediaCollection( String labelPrefix, String cachePrefix, int order, int defaultDuration ) {

        super( labelPrefix, cachePrefix, order, defaultDuration );
        // Makes the iterator use per-item durations, such as those FtpVideo derives from mp4
        // lengths.
        super.getIterator().setUseTimelineDurations( true );
    }

    @Override
    public synchronized void setUrls( List< CharSequence > urls ) {

        throw new RuntimeException( "setUrls is not supported" );
    }

    @Override
    protected WidgetModel< ? > createMediaItem( CharSequence url ) {

        throw new RuntimeException( "createMediaItem(url) is not supported" );
    }

}
