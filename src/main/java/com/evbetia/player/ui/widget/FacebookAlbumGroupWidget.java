/*
 * Feeds a slideshow from the group model's media widgets, re-initialising it whenever an update
 * carries changes.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.SocialMediaGroupWidgetModel;
import com.evbetia.player.model.widget.base.WidgetCollection;
import com.evbetia.player.model.widget.facebook.FacebookAlbumGroupWidgetModel;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;

public class FacebookAlbumGroupWidget extends SlideshowWidgetBase<FacebookAlbumGroupWidgetModel> {

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends FacebookAlbumGroupWidgetModel> update) {
        // init runs before the base update, and only when the update has changes and the model has
        // a media collection; otherwise the current sequence is kept.
        if (update.hasUpdate()) {
            SocialMediaGroupWidgetModel model = getModel();
            WidgetCollection source = model != null ? model.getMediaWidgets() : null;
            if (source != null) {
                init(source.getIterator());
            }
        }
        super.updateItemView(update);
    }
}
