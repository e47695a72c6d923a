/*
 * Slideshow of the media widgets held by a Yammer group model. On an update with data, a non-null
 * collection replaces the slideshow iterator before the base update runs; otherwise the previous
 * iterator stays.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.WidgetCollection;
import com.evbetia.player.model.widget.yammer.YammerGroupWidgetModel;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;

public class YammerGroupWidget extends SlideshowWidgetBase<YammerGroupWidgetModel> {

	@Override
	protected void updateItemView(ModelUpdateInfo<? extends YammerGroupWidgetModel> info) {
		if (info.hasUpdate()) {
			YammerGroupWidgetModel model = getModel();
			WidgetCollection widgets = null;
			if (model != null) {
				widgets = model.getMediaWidgets();
			}
			if (widgets != null) {
				init(widgets.getIterator());
			}
		}
		// The base update runs on every call, with or without data.
		super.updateItemView(info);
	}
}
