/*
 * Keeps the latest DownloadStatusSnapshot and persists its fields as JSON in the content cache
 * under the key "downloadStatus", so the status survives restarts. init must be called first: it
 * sets the app context and cache manager and loads any stored snapshot. Callers report progress
 * through saveDownloadStatus(snapshot). getStatusMap reports the snapshot's fields, reloading from
 * the cache if none is held. All access to the snapshot and the cache goes through the statusSync
 * lock.
 */
package com.evbetia.player.app.status.download;

import com.google.gson.Gson;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.app.status.IStatus;
import com.evbetia.player.model.base.Loggable;

import java.util.HashMap;
import java.util.Map;

public class DownloadStatus extends Loggable implements IStatus {

    IAppContext appContext;
    private DownloadStatusSnapshot lastSnapshot = null;
    IContentCacheManager cacheManager = null;
    public final Object statusSync = new Object();

    /**
     * Any exception during the load is logged and swallowed, so a corrupt cache entry leaves the
     * snapshot null.
     */
    public void init(IAppContext appContext) {
        try {
            this.appContext = appContext;
            cacheManager = appContext.getCacheManager();
            loadLastDownloadStatus();
        } catch (Exception e) {
            logError("Error while loading download status from cache", e);
        }

    }
    
    protected void loadLastDownloadStatus() {
        final Gson gson = new Gson();
        synchronized (statusSync) {
            if(cacheManager.isCached(getStatusName())) {
                HashMap<String, Object> loadedState = new HashMap<String,Object>();
                // Gson turns the JSON object into an untyped map in which numbers arrive as
                // Double; the snapshot constructor converts them with longValue.
                loadedState = gson.fromJson(cacheManager.getCachedString(getStatusName()), loadedState.getClass());
                if(loadedState != null) {
                    setLastSnapshot(new DownloadStatusSnapshot(loadedState));
                }
            }
        }        
    }
    
    protected void saveDownloadStatus() {
        final Gson gson = new Gson();
        synchronized (statusSync) {
            if(getLastSnapshot() != null) {
                HashMap<String, Object> fields = getLastSnapshot().getFields();
                // Nothing is written when there is no snapshot or its map is empty, so an earlier
                // cache entry stays as it is.
                if (fields != null && !fields.isEmpty()) {
                    String dump = gson.toJson(fields);
                    cacheManager.store(getStatusName(), dump);
                }
            }
        }     
    }

    @Override
    public Map<String, Object> getStatusMap() {
        HashMap<String, Object> map = new HashMap<String, Object>(3);
        // Offline, an empty map is returned, and PlayerStatus then leaves the download section out
        // of its JSON.
        if(!appContext.getSharedStore().isWorkingOffline()) {
            synchronized (statusSync) {
                if(null == getLastSnapshot()){
                    loadLastDownloadStatus();
                }
                
                if(getLastSnapshot() != null) {
                    // getFields builds a new map on each call, so the caller cannot change the
                    // snapshot through it.
                    map = getLastSnapshot().getFields();
                } else {
                    logWarning("no last download status and also not loaded from cache");
                }    
            }
        }                
        return map;
    }
    
    
    public void saveDownloadStatus(DownloadStatusSnapshot snapshot) {
        if (snapshot != null) {
            synchronized (statusSync) {
                // A snapshot whose start is not later than the current one is copied into the
                // current object, which keeps its identity. A later start replaces it. For
                // example, current 1,000 and new 1,000 update in place; new 2,000 replaces. Either
                // way the result is then persisted.
                if (getLastSnapshot() != null && snapshot.getLoadingStart() <= getLastSnapshot().getLoadingStart()) {
                    getLastSnapshot().update(snapshot);
                } else {
                    setLastSnapshot(snapshot);
                }
                saveDownloadStatus();
            }
        }
    }



    public void markAccessed() {
        synchronized (statusSync) {
            // The result of isCached is discarded; its effect on the cache manager is the only
            // thing this method does.
            cacheManager.isCached(getStatusName());
        }        
    }


    @Override
    public String getStatusName() {
        return "downloadStatus";
    }



    public DownloadStatusSnapshot getLastSnapshot() {
        return lastSnapshot;
    }
    public void setLastSnapshot(DownloadStatusSnapshot lastSnapshot) {
        // A snapshot that fails validation is dropped and the previous one stays; null passes, so
        // null clears the field.
        if(validateDownloadStatusSnapshot(lastSnapshot)) {
            this.lastSnapshot = lastSnapshot;
        }
        return;
    }
    
    // snapshots whose loading started before this fixed time are rejected as invalid
    private boolean validateDownloadStatusSnapshot(DownloadStatusSnapshot downloadStatusSnapshot) {
        return (downloadStatusSnapshot == null) || (downloadStatusSnapshot.getLoadingStart() >= 1409702400000L);
    }
}
