package com.evbetia.player.app.status.download;

import com.evbetia.player.model.update.IUpdateHandler;

/**
 * Records one update by its cache name and whether its loading finished.
 */
public class DownloadStatusEntry {
    private String cacheName = null;
    private boolean downloadComplete = false;
    
    public DownloadStatusEntry(String updateName, IUpdateHandler<?> updateHandler) {
        update(updateName, updateHandler);
    }

    public void update(String updateName, IUpdateHandler<?> updateHandler) {
        setCacheName(updateName);
        // A missing update handler counts as a finished download.
        setDownloadComplete(updateHandler == null ? true : updateHandler.isLoadComplete());
    }
    
    public String getCacheName() {
        return cacheName;
    }
    public void setCacheName(String cacheName) {
        this.cacheName = cacheName;
    }
    public boolean isDownloadComplete() {
        return downloadComplete;
    }
    public void setDownloadComplete(boolean downloadComplete) {
        this.downloadComplete = downloadComplete;
    }
    
}
