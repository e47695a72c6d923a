/*
 * Widget model for one Kaltura entry. On init it attaches an update handler marked as loaded. It
 * then asks the app context's offline manager to prepare the entry, using the partner and entry
 * ids from its JSON settings. The prepare callback starts downloading the resulting local entry
 * id. The asset state listener logs each lifecycle event; on download complete it also stores the
 * local id as the asset id and marks the handler loaded. The manager field is assigned before
 * prepare is called, so the callbacks can reach it.
 */
package com.evbetia.player.model.widget.kaltura;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.kaltura.data.KalturaSettingsModel;

/**
 * Represents model for media widget displaying a Kaltura single entry.
 */
public class KalturaWidgetModel extends WidgetModel<KalturaWidgetModel> {
    private static final String TAG = "KalturaWidgetModel";

    @SerializedName("settings")
    @Expose
    private KalturaSettingsModel settingsModel;

    private IKalturaOfflineManager kalturaOfflineManager;
    private KalturaUpdateHandler kalturaUpdateHandler;
    /**
     * Null until the download-complete callback stores the local entry id, so callers must expect
     * null before then.
     */
    private String kalturaAssetId;

    @Override
    public void init(int order) {
        super.init(order);
        // Must run before setUpdateHandler and setLoadComplete; otherwise both would receive a
        // null handler.
        initUpdateHandler();
        setUpdateHandler(kalturaUpdateHandler);
        kalturaUpdateHandler.setLoadComplete(true);
        // Runs last, so the update handler already exists when any prepare or asset callback
        // touches it.
        initKalturaManager();
    }

    public Integer getPartnerId() {
        return settingsModel.getOptions().getConnection().getPartnerId();
    }

    public String getItemId() {
        return settingsModel.getOptions().getConnection().getEntryId();
    }

    public KalturaSettingsModel getSettingsModel() {
        return settingsModel;
    }

    public String getKalturaAssetId() {
        return kalturaAssetId;
    }

    public KalturaUpdateHandler getKalturaUpdateHandler() {
        return kalturaUpdateHandler;
    }

    private void initKalturaManager() {
        // Assigned before prepare so that onPrepared finds the manager, even if prepare calls back
        // synchronously.
        kalturaOfflineManager = appContext.getKalturaOfflineManager();
        kalturaOfflineManager.prepare(getPartnerId(), getItemId(), getKalturaOfflinePrepareCallback(),
                getKalturaAssetStateListener());
    }

    private void initUpdateHandler() {
        kalturaUpdateHandler = new KalturaUpdateHandler(this);
    }

    private IKalturaOfflinePrepareCallback getKalturaOfflinePrepareCallback() {
        return new IKalturaOfflinePrepareCallback() {

            @Override
            public void onPrepared(String localEntryId) {
                appContext.getLogger().info(TAG, "onPrepared: " + localEntryId);
                // The download uses the local id produced by preparation, not the remote entry id
                // from settings.
                kalturaOfflineManager.downloadContent(localEntryId);
            }

            @Override
            public void onPrepareError(String message) {
                logError("onPrepared: " + message);
            }
        };
    }

    private IKalturaAssetStateListener getKalturaAssetStateListener() {
        return new IKalturaAssetStateListener() {

            @Override
            public void onStateChanged(String localEntryId) {
                appContext.getLogger().info(TAG, "onStateChanged: " + localEntryId);
            }

            @Override
            public void onAssetRemoved(String localEntryId) {
                appContext.getLogger().info(TAG, "onAssetRemoved: " + localEntryId);
            }

            @Override
            public void onAssetDownloadFailed(String localEntryId) {
                // Failure is only logged: kalturaAssetId and the load flag are left as they were.
                logError("onAssetDownloadFailed: " + localEntryId);
            }

            @Override
            public void onAssetDownloadComplete(String localEntryId) {
                // Records the local id so getKalturaAssetId reports the downloaded asset.
                kalturaAssetId = localEntryId;
                kalturaUpdateHandler.setLoadComplete(true);
                appContext.getLogger().info(TAG, "onAssetDownloadComplete: " + localEntryId);
            }

            @Override
            public void onAssetDownloadPending(String localEntryId) {
                appContext.getLogger().info(TAG, "onAssetDownloadPending: " + localEntryId);
            }

            @Override
            public void onAssetDownloadPaused(String localEntryId) {
                appContext.getLogger().info(TAG, "onAssetDownloadPaused: " + localEntryId);
            }

            @Override
            public void onRegistered(String localEntryId) {
                appContext.getLogger().info(TAG, "onRegistered: " + localEntryId);
            }

            @Override
            public void onRegisterError(String localEntryId) {
                logError("onRegisterError: " + localEntryId);
            }
        };
    }

}
