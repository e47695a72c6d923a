/*
 * Widget model for a single file on an FTP server, with image and video variants. On first init it
 * either reuses a cached copy whose size matches and whose modification time is not older than the
 * remote entry, or installs a handler that downloads the file. Both paths end in the
 * onMediaAvailable hook, which FtpVideo uses to derive its timeline duration. The local cache key
 * is the cache prefix joined to the entry's cache name. Once loading is complete, the update entry
 * points do nothing.
 */
package com.evbetia.player.model.widget.ftp;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.base.IVideoFile;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.base.IWebMedia;
import com.evbetia.player.model.widget.base.WidgetModel;

import java.io.File;
import java.util.Collections;
import java.util.List;

public abstract class FtpMedia extends  WidgetModel< FtpMedia > implements IMediaFile, IWebMedia, IVideoFile {

    protected final String displayLabel;
    protected final String cacheName;
    protected final String cachePrefix;
    final FtpConnectionInfo ftpConnInfo;
    final FtpEntry ftpEntry;
    final FtpService ftpService;

    public FtpMedia( String displayLabel, String cachePrefix, FtpConnectionInfo ftpConnInfo, FtpEntry ftpEntry, FtpService ftpService ) {

        this.ftpConnInfo = ftpConnInfo;
        this.ftpEntry = ftpEntry;
        this.ftpService = ftpService;
        this.displayLabel = displayLabel;
        this.cachePrefix = cachePrefix;
        // For example, prefix "w1_" and entry cache name "clip_1024_1000.mp4" give the key
        // "w1_clip_1024_1000.mp4".
        this.cacheName = this.cachePrefix + ftpEntry.cacheName;
    }

    @Override
    public void init( int order ) {

        if( !isInitialized() ) {

            super.init( order );
            // If a handler is already present after the base init, it is kept, and no cache check
            // or download handler is set up.
            if( getUpdateHandler() != null ) return;

            File cachedFile = getMedia();

            //reuse the cached file only if it is not older than the remote file and has the same size
            if( cachedFile != null && getCacheManager().getModifiedTimestamp( cacheName ) >= ftpEntry.timestamp && cachedFile.length() == ftpEntry.size ) {

                // A cached file is already usable, so a notify-only handler is installed instead
                // of a downloader, and the media is announced at once.
                setUpdateHandler( new NotifyUpdateHandler< FtpMedia >( this, cacheName ) );
                if( isLogTrace() ) logTrace( "media exists, using local for " + ftpConnInfo.toString() + "/" + ftpEntry.name );
                onMediaAvailable( cachedFile );
            }
            else
                setUpdateHandler( new FtpBinaryUpdateHandler( this, getCacheName(), false ) {

                    @Override
                    protected void onLoadSuccess( boolean isModified, boolean isFromCache ) {

                        super.onLoadSuccess( isModified, isFromCache );
                        if( FtpMedia.this.getMedia() != null ) {

                            FtpMedia.this.onMediaAvailable( FtpMedia.this.getMedia() );
                        }
                    }
                } );
        }
    }

    @Override
    public void runUpdate() {

        // Skipped once isLoadComplete is true, so a finished file is not fetched again. A changed
        // remote file arrives as a new entry with a new id instead.
        if( !isLoadComplete() ) super.runUpdate();
    }

    @Override
    public void activateUpdate() {

        if( !isLoadComplete() ) super.activateUpdate();
    }

    @Override
    public void activateUpdateIfExpired() {

        if( !isLoadComplete() ) super.activateUpdateIfExpired();
    }

    public static class FtpImage extends com.evbetia.player.model.widget.ftp.FtpMedia{

        public FtpImage( String displayLabel, String cachePrefix, com.evbetia.player.model.widget.ftp.FtpConnectionInfo ftpConnInfo, com.evbetia.player.model.widget.ftp.FtpEntry ftpEntry, com.evbetia.player.model.widget.ftp.FtpService ftpService ) {

            super( displayLabel, cachePrefix, ftpConnInfo, ftpEntry, ftpService );
        }

        @Override
        public MediaType getMediaType() {

            return MediaType.image;
        }
    }

    public static class FtpVideo extends com.evbetia.player.model.widget.ftp.FtpMedia implements IVideoFile {

        /**
         * Defaults that the constructor always overwrites.
         */
        float soundVolume = 0.9f;
        boolean isLoopEnabled = true;

        public FtpVideo( String displayLabel, String cachePrefix, com.evbetia.player.model.widget.ftp.FtpConnectionInfo ftpConnInfo, com.evbetia.player.model.widget.ftp.FtpEntry ftpEntry, com.evbetia.player.model.widget.ftp.FtpService ftpService, float soundVolume, boolean isLoopEnabled ) {

            super( displayLabel, cachePrefix, ftpConnInfo, ftpEntry, ftpService );

            this.isLoopEnabled = isLoopEnabled;
            this.soundVolume = soundVolume;
        }

        @Override
        public float getSoundVolume() {
            return soundVolume;
        }

        @Override
        public boolean isLoopEnabled() {
            return isLoopEnabled;
        }

        @Override
        protected void onMediaAvailable( File mediaFile ) {

            super.onMediaAvailable( mediaFile );

            // Only mp4 files have their duration read, and the extension is compared
            // case-insensitively.
            if( ftpEntry.ext.toLowerCase().equals( "mp4" ) ) {

                long duration = appContext.getMediaPreprocessor().getMediaDuration( mediaFile, appContext );
                // A zero or negative duration leaves the timeline duration unchanged.
                if( duration > 0 ) {

                    // For example, a 10000 ms video gives (10000 - 200) / 1000 = 9.8 seconds.
                    setTimelineDuration( ( duration - 200 ) / 1000.f ); // timeline duration is 200 ms shorter than the video
                }
            }
        }

        @Override
        public float getStart() {
            return 0;
        }

        @Override
        public float getEnd() {
            return 0;
        }

        @Override
        public MediaType getMediaType() {

            return MediaType.video;
        }
    }

    /**
     * No-op in the base class, called from both the cached path and the download path of init.
     */
    protected void onMediaAvailable( File mediaFile ) {

    }

    public String getCacheName() {

        return cacheName;
    }

    @Override
    public File getMedia() {

        // Returns null when the file is not in the cache yet.
        return getCacheName() != null ? getCacheManager().getCachedFileIfExists( getCacheName() ) : null;
    }

    IContentCacheManager getCacheManager() {

        return AppContext.getInstance().getCacheManager();
    }

    @Override
    public CharSequence getUrl() {

        // For entries built from a listing, the id also carries size, timestamp and cache file
        // name.
        return ftpEntry.id;//NOT ftpEntry.ftpUrl
    }

    @Override
    public String getDisplayName() {

        return displayLabel;
    }

    public String getDisplayLabel() {

        return displayLabel;
    }

    public String getCachePrefix() {

        return cachePrefix;
    }

    public String getId() {

        return ftpEntry.id;
    }

    @Override
    public List< String > getCacheNames() {

        // Each item owns exactly one cache entry.
        return Collections.< String >singletonList( cacheName );
    }

    /**
     * Base defaults: no start or end trim, silent volume, and looping on. FtpVideo supplies its
     * own volume and loop values.
     */
    public float getStart() {
        return 0;
    }

    public float getEnd() {
        return 0;
    }

    @Override
    public float getSoundVolume() {
        return 0;
    }

    @Override
    public boolean isLoopEnabled() {
        return true;
    }
}
