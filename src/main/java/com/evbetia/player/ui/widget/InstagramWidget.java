/*
 * Slideshow widget fed from a model's media collection. When an update carries changes, it
 * re-initialises the slideshow iterator over that collection before deferring to the base update.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.instagram.InstagramWidgetModel;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;

public class InstagramWidget extends SlideshowWidgetBase<InstagramWidgetModel> {

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends InstagramWidgetModel> info) {
        if (info.hasUpdate()) {
            WebMediaCollection collection = (getModel() != null) ? getModel().getMedia() : null;
            if (collection != null) {
                init(collection.getIterator());
            }
        }
        super.updateItemView(info);
    }

}
