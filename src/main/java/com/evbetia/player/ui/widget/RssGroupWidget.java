package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.WidgetCollection;
import com.evbetia.player.model.widget.rss.RssGroupWidgetModel;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;

public class RssGroupWidget extends SlideshowWidgetBase<RssGroupWidgetModel> {

	@Override
	protected void updateItemView(ModelUpdateInfo<? extends RssGroupWidgetModel> info) {
        // Slides are rebuilt from the media widgets only on an update. The base update then runs
        // either way, so it sees the new items.
        if (info.hasUpdate()) {
            WidgetCollection widgetCollection = (getModel() != null) ? getModel().getMediaWidgets() : null;
            if (widgetCollection != null) {
                init(widgetCollection.getIterator());
            }
        }
        super.updateItemView(info);
	}

}
