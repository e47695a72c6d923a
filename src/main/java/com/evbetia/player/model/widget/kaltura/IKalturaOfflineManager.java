package com.evbetia.player.model.widget.kaltura;

/**
 * Object that provides operations on Kaltura media assets.
 */
public interface IKalturaOfflineManager {

    /**
     * The preparation outcome goes to the callback. Later download and registration states for the
     * asset go to the listener.
     */
    void prepare(Integer partnerId, String entryId, IKalturaOfflinePrepareCallback kalturaOfflinePrepareCallback,
            IKalturaAssetStateListener assetStateListener);

    /**
     * Takes the local entry id reported by onPrepared, not the remote entry id.
     */
    void downloadContent(String localEntryId);
}
