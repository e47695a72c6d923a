/*
 * Rolling-text widget for a Yammer scroll model, with all behaviour inherited from
 * RollingTextWidgetBase.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.yammer.YammerScrollWidgetModel;
import com.evbetia.player.ui.widget.base.RollingTextWidgetBase;

public class YammerScrollWidget extends RollingTextWidgetBase<YammerScrollWidgetModel> {
	
}
