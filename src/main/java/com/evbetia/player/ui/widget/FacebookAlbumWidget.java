/*
 * Runs a slideshow over the album model's media collection. The item sequence is re-initialised on
 * each update that carries changes, and displayed text passes through FacebookGraph's filter.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.facebook.FacebookAlbumWidgetModel;
import com.evbetia.player.model.widget.facebook.FacebookGraph;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;

public class FacebookAlbumWidget extends SlideshowWidgetBase<FacebookAlbumWidgetModel> {

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends FacebookAlbumWidgetModel> update) {
        if (update.hasUpdate()) {
            FacebookAlbumWidgetModel model = getModel();
            WebMediaCollection source = model != null ? model.getMedia() : null;
            // A missing model or collection leaves the current sequence untouched.
            if (source != null) {
                init(source.getIterator());
            }
        }
        super.updateItemView(update);
    }

    @Override
    protected String getSafeMessage(String text) {
        // Text is first filtered by FacebookGraph.getSafeMessage, and the result then goes through
        // the base class's filter.
        return super.getSafeMessage(FacebookGraph.getSafeMessage(text));
    }
}
