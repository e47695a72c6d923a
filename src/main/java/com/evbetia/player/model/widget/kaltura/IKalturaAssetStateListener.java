/*
 * Callbacks handed to IKalturaOfflineManager.prepare that report a Kaltura asset's lifecycle by
 * local entry id: registration, download pending, paused, complete or failed, and removal.
 */
package com.evbetia.player.model.widget.kaltura;

/**
 * Listener notified about asset state changes.
 */
public interface IKalturaAssetStateListener {

    void onStateChanged(String localEntryId);

    void onAssetRemoved(String localEntryId);

    void onAssetDownloadFailed(String localEntryId);

    void onAssetDownloadComplete(String localEntryId);

    void onAssetDownloadPending(String localEntryId);

    void onAssetDownloadPaused(String localEntryId);

    void onRegistered(String localEntryId);

    void onRegisterError(String localEntryId);
}
