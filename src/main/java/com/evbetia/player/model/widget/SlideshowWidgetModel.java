/*
 * Container widget for a slideshow, with shuffle and play count settings read from JSON.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.widget.base.ContainerWidgetModel;
import com.evbetia.player.model.widget.base.WidgetModel;

public class SlideshowWidgetModel extends ContainerWidgetModel<SlideshowWidgetModel> {
    @Expose
    public boolean shuffle = false;
    @Expose
    public int playCount = 0;

    /**
     * A child's skip is ignored, and the slideshow itself reports no skip reason.
     */
    @Override
    public void onChildSkipCreative(WidgetModel<?> item, String reason) {
        // nothing to do
    }

    @Override
    public String getCreativeSkipReason() {
        return null;
    }
}
