/*
 * Slideshow over the model's child widgets. Each update builds a new list iterator from the
 * model's shuffle flag, children and play count before the base update runs. Messages pass through
 * FacebookGraph's filter before the base filter, and incomplete slides are skipped when the shared
 * store says so.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.SlideshowWidgetModel;
import com.evbetia.player.model.widget.base.ListWidgetModelIterator;
import com.evbetia.player.model.widget.facebook.FacebookGraph;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;

public class SlideshowWidget extends SlideshowWidgetBase<SlideshowWidgetModel> {

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends SlideshowWidgetModel> info) {
        SlideshowWidgetModel model = getModel();
        // With no model the previous iterator is kept, but the base update still runs.
        if (model != null) {
            ListWidgetModelIterator it = new ListWidgetModelIterator(true);
            it.setShuffle(model.shuffle);
            it.setItems(model.getChildren());
            init(it, true, model.playCount);
        }
        super.updateItemView(info);
    }

    @Override
    protected String getSafeMessage(String message) {
        return super.getSafeMessage(FacebookGraph.getSafeMessage(message));
    }

    @Override
    protected boolean skipIncompleteSlides() {
        return appContext.getSharedStore().isSkipSlideshowIncompleteSlides();
    }
}
