/*
 * Ticker widget that takes all its behaviour from RollingTextWidgetBase unchanged.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.TickerWidgetModel;
import com.evbetia.player.ui.widget.base.RollingTextWidgetBase;

public class TickerWidget extends RollingTextWidgetBase<TickerWidgetModel> {
	
}
