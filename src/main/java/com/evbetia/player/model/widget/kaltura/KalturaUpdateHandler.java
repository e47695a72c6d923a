/*
 * Update handler for a single-entry Kaltura widget. It reports the model's entry id as item info
 * and does no update or access work, so the model's download callbacks handle load state.
 */
package com.evbetia.player.model.widget.kaltura;

import com.evbetia.player.model.update.UpdateHandlerBase;

/**
 * Handles entry updates.
 */
public class KalturaUpdateHandler extends UpdateHandlerBase<KalturaWidgetModel> {

    private final KalturaWidgetModel kalturaWidgetModel;

    public KalturaUpdateHandler(KalturaWidgetModel model) {
        super(model);
        kalturaWidgetModel = model;
    }

    @Override
    protected String getItemInfo() {
        return kalturaWidgetModel.getItemId();
    }

    @Override
    protected void performUpdate() {
        // do nothing
    }

    @Override
    public void markAccessed() {
        // do nothing
    }

}
