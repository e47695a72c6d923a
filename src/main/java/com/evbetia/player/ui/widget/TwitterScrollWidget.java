/*
 * Rolling-text widget for a Twitter scroll model, with all behaviour inherited from
 * RollingTextWidgetBase.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.twitter.TwitterScrollWidgetModel;
import com.evbetia.player.ui.widget.base.RollingTextWidgetBase;

public class TwitterScrollWidget extends RollingTextWidgetBase<TwitterScrollWidgetModel> {
	
}
