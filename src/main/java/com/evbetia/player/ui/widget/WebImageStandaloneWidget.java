/*
 * Image widget for a standalone web image. It applies the model's scale alignment when aspect
 * ratio is kept. With no alignment, a loaded image smaller than the widget in both sizes keeps its
 * own pixel size and is anchored with FIT_START.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.WebImageWidgetModel;
import com.evbetia.player.ui.view.ScaleAlignment;
import com.evbetia.player.ui.widget.base.ImageWidgetBase;

public class WebImageStandaloneWidget extends ImageWidgetBase<WebImageWidgetModel> {
	
	@Override
	protected void updateItemView(ModelUpdateInfo<? extends WebImageWidgetModel> info) {
		super.updateItemView(info);
		WebImageWidgetModel model = getModel();
		if (view != null && model.getScaleAlignH() != null && model.keepAspectRatio) {
			setScaleType(model.getScaleAlignH(), model.getScaleAlignV());
		}
	}

	@Override
	public void onLoadSuccess() {
		if (getModel().getScaleAlignH() == null && getModel().keepAspectRatio) {
			// image smaller than widget bounds - keep its original size
			if (getModel().height > view.getOriginalHeight() && getModel().width > view.getOriginalWidth()) {
				view.setDimensions((float) view.getOriginalWidth(), (float) view.getOriginalHeight());
			}
			setScaleType(ScaleAlignment.FIT_START);
		}
	}
}
