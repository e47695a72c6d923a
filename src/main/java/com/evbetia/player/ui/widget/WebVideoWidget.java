package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.base.WebVideo;
import com.evbetia.player.ui.widget.base.VideoWidgetBase;
import com.evbetia.player.util.TimeCounter;

/**
 * Plays web video media through VideoWidgetBase, with play reporting turned off.
 */
public class WebVideoWidget extends VideoWidgetBase<WebVideo> {

	@Override
	public void reportPlayEnd(TimeCounter playCounter) {
		// play end is not reported for web videos
	}

}
