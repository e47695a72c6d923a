package com.evbetia.player.model.widget.kaltura;

/**
 * Callbacks to be called when entry preparation result received.
 */
public interface IKalturaOfflinePrepareCallback {

    /**
     * Called when entry was successfully prepared and entry can be downloaded.
     *
     * @param localEntryId local entry id
     */
    void onPrepared(String localEntryId);

    /**
     * Called if error occurred during preparation.
     *
     * @param message error message
     */
    void onPrepareError(String message);
}
