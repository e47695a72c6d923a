/*
 * Rolling text widget bound to an RSS scroll model, with no behaviour beyond its base class.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.rss.RssScrollWidgetModel;
import com.evbetia.player.ui.widget.base.RollingTextWidgetBase;

public class RssScrollWidget extends RollingTextWidgetBase<RssScrollWidgetModel> {

}
