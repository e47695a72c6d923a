/*
 * Widget model for a Kaltura playlist. Gson fills the settings object from the "settings" JSON
 * key, and the partner and playlist ids are read through settings, then options, then connection.
 * Init attaches a no-op update handler and marks it loaded at once.
 */
package com.evbetia.player.model.widget.kaltura;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evbetia.player.model.update.UpdateHandlerBase;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.kaltura.data.KalturaSettingsModel;

/**
 * Represents model for playlist widget displaying data from Kaltura media source.
 */
public class KalturaPlaylistWidgetModel extends WidgetModel<KalturaPlaylistWidgetModel> {

    @SuppressWarnings("unused")
    private static final String TAG = "KalturaPlaylistWidgetModel";

    @SerializedName("settings")
    @Expose
    private KalturaSettingsModel settingsModel;

    @Override
    public void init(int order) {
        super.init(order);
        final UpdateHandlerBase<KalturaPlaylistWidgetModel> updateHandler = new KalturaPlaylistUpdateHandler(this);
        setUpdateHandler(updateHandler);
        // Marked complete immediately, since this handler performs no fetch of its own.
        updateHandler.setLoadComplete(true);
    }

    public Integer getPartnerId() {
        // If any level of the settings chain is absent from the JSON, this call throws
        // NullPointerException.
        return settingsModel.getOptions().getConnection().getPartnerId();
    }

    public String getPlaylistId() {
        return settingsModel.getOptions().getConnection().getPlaylistId();
    }

    public KalturaSettingsModel getSettingsModel() {
        return settingsModel;
    }

}
