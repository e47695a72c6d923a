/*
 * Holds one download run: its start, retry and end times, how many files were counted and how many
 * had finished, and its phase. It is built live through add, or rebuilt from the map that
 * getFields produced and DownloadStatus persisted. The per-entry list is not part of that map, so
 * a rebuilt snapshot has no entries.
 */
package com.evbetia.player.app.status.download;

import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.update.IUpdateHandler;

import java.util.HashMap;
import java.util.LinkedList;

public class DownloadStatusSnapshot extends Loggable {

    private LinkedList<DownloadStatusEntry> downloadStatuses = new LinkedList<DownloadStatusEntry>();
    private long loadingStart = -1;
    private long retryStart = -1;
    private long loadingEnd = -1;
    private long downloadedFiles = 0;
    private long totalFiles =0;
    private DownloadState downloadState;
    
    
    public DownloadStatusSnapshot(long currentTime, DownloadState downloadState) {
        this.downloadState = downloadState;
        this.loadingStart = currentTime;
    }
    
    /**
     * Each named update raises totalFiles, and finished ones also raise downloadedFiles; a null
     * name is logged and ignored without counting.
     */
    public synchronized void add(String updateName, IUpdateHandler<?> updateHandler) {
        if(updateName == null) {
            logWarning("Cannot update downloadStatus. cacheName=null");
            return;
        }
        final DownloadStatusEntry dse = new DownloadStatusEntry(updateName, updateHandler);
        ++totalFiles;
        if(dse.isDownloadComplete()) {
            ++downloadedFiles;
        }
        downloadStatuses.add(dse);
    }
    
    public long getLoadingStart() {
        return loadingStart;
    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    public HashMap<String, Object> getFields() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("loadingStart", loadingStart);
        map.put("retryStart", retryStart);
        map.put("loadingEnd", loadingEnd);
        map.put("downloadState", downloadState.getName());
        map.put("downloadedFiles", downloadedFiles);
        map.put("totalFiles", totalFiles);
        return map;
    }

    /**
     * Copies every field from the newer snapshot, and the entry list now holds the same entry
     * objects as that snapshot.
     */
    public synchronized void update(DownloadStatusSnapshot newSnapshot) {
        downloadStatuses.clear();
        downloadStatuses.addAll(newSnapshot.downloadStatuses);
        loadingStart = newSnapshot.loadingStart;
        retryStart = newSnapshot.retryStart;
        loadingEnd = newSnapshot.loadingEnd;
        downloadedFiles = newSnapshot.downloadedFiles;
        totalFiles = newSnapshot.totalFiles;
        downloadState = newSnapshot.downloadState;
        
    }

    public DownloadStatusSnapshot(HashMap<String, Object> map) {
        // Values are cast to Number because a map parsed by Gson holds Doubles. A missing key
        // yields -1 for every count and time, including the file counts, which start at 0 in a
        // live snapshot.
        this.loadingStart = map.containsKey("loadingStart") ? ((Number)map.get("loadingStart")).longValue() : -1; 
        this.retryStart = map.containsKey("retryStart") ? ((Number)map.get("retryStart")).longValue() : -1;
        this.loadingEnd = map.containsKey("loadingEnd") ? ((Number)map.get("loadingEnd")).longValue() : -1;
        this.downloadedFiles = map.containsKey("downloadedFiles") ? ((Number)map.get("downloadedFiles")).longValue() : -1;
        this.totalFiles = map.containsKey("totalFiles") ? ((Number)map.get("totalFiles")).longValue() : -1;

        // An unknown state name yields null through getByName.
        this.downloadState = map.containsKey("downloadState") ? DownloadState.getByName(map.get("downloadState").toString()) : null;
    }
    public long getRetryStart() {
        return retryStart;
    }
    public void setRetryStart(long retryStart) {
        this.retryStart = retryStart;
    }
    public long getLoadingEnd() {
        return loadingEnd;
    }
    public void setLoadingEnd(long loadingEnd) {
        this.loadingEnd = loadingEnd;
    }

    public Long getDownloadedFiles() {
        return downloadedFiles;
    }
    public void setDownloadedFiles(Long downloadedFiles) {
        this.downloadedFiles = downloadedFiles;
    }
    public Long getTotalFiles() {
        return totalFiles;
    }
    public void setTotalFiles(Long totalFiles) {
        this.totalFiles = totalFiles;
    }
    
      
}
