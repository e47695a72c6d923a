/*
 * Lists the phases of a download run, each with a lower-case name that is stored in persisted
 * status and parsed back with getByName.
 */
package com.evbetia.player.app.status.download;

public enum DownloadState {

    DOWNLOADING("downloading"),
    RETRYING("retrying"),
    COMPLETE("complete");
    
    String name;
    
    DownloadState(String name){
        this.name = name;

    }
    
    public String getName(){
        return this.name;
    }
    /**
     * Scans the values in turn and returns null for a null or unknown name.
     */
    public static DownloadState getByName(String name){
        for(DownloadState downloadState : DownloadState.values())
        {
            if(downloadState.getName().equals(name))
            {
                return downloadState;
            }
        }
        return null;
    }
    
}
