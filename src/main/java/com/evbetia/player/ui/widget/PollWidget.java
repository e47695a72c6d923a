/*
 * Browser widget for poll models that reloads periodically. It uses the base interval unless that
 * is zero or negative, in which case it falls back to 60000 ms, one minute.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.PollWidgetModel;
import com.evbetia.player.ui.widget.base.BrowserWidget;

public class PollWidget extends BrowserWidget<PollWidgetModel> {

	private static final int DEFAULT_RELOAD_INTERVAL = 60 * 1000;
	
	@Override
    protected int getReloadInterval() {
        int reloadInterval = super.getReloadInterval();
        if (reloadInterval <= 0) {
        	reloadInterval = DEFAULT_RELOAD_INTERVAL;
        }
        return reloadInterval;
    }
	
}
