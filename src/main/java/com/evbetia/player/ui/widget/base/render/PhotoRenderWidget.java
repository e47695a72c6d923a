/*
 * Photo widget that draws nothing until its model is completely loaded, reports a view error when
 * loading ended without media, and never reports play end.
 */
package com.evbetia.player.ui.widget.base.render;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.PhotoWidgetModel;
import com.evbetia.player.model.widget.base.render.PhotoRenderWidgetModel;
import com.evbetia.player.ui.widget.PhotoWidget;

/*
 * Photo widget that shows its media only once the model is completely loaded
 * */
public class PhotoRenderWidget extends PhotoWidget {

	@Override
	protected void updateItemView(ModelUpdateInfo<? extends PhotoWidgetModel> info) {

		PhotoRenderWidgetModel model = (PhotoRenderWidgetModel) getModel();
		// Before loading completes, updates are ignored. After it completes with no media, an
		// existing error is kept; otherwise a URL means the load failed, and without a URL only a
		// failed default image is flagged.
		if (model.isCompletelyLoaded()) {
			if (model.getMedia() != null) {
				super.updateItemView(info);
			} else {
				if (!hasError()) {
					if (model.getUrl() != null) {
						setViewError("no media loaded");
					} else if (model.hasDefaultImage()) {
						String msg = "default image failed to load";
						setViewError(msg);
						logError(msg);
					}
				}
			}
		}

	}

	@Override
	protected void reportPlayEnd() {
		// play end is not reported
	}

}
