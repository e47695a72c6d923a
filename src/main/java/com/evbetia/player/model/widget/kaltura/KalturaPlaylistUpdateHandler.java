/*
 * Update handler for a Kaltura playlist widget that fetches nothing. Its item info is the playlist
 * id from the model's connection settings, and its update and access hooks are empty.
 */
package com.evbetia.player.model.widget.kaltura;

import com.evbetia.player.model.update.UpdateHandlerBase;

/**
 * Handles playlist updates.
 */
public class KalturaPlaylistUpdateHandler extends UpdateHandlerBase<KalturaPlaylistWidgetModel> {
    private final KalturaPlaylistWidgetModel kalturaPlaylistWidgetModel;

    public KalturaPlaylistUpdateHandler(KalturaPlaylistWidgetModel model) {
        super(model);
        kalturaPlaylistWidgetModel = model;
    }

    @Override
    protected String getItemInfo() {
        return kalturaPlaylistWidgetModel.getPlaylistId();
    }

    /**
     * Left empty because the owning model marks loading complete itself in init.
     */
    @Override
    protected void performUpdate() {
        // do nothing
    }

    @Override
    public void markAccessed() {
        // do nothing
    }
}
