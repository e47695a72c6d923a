/*
 * Web page widget that relies entirely on BrowserWidget behaviour.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.WebpageWidgetModel;
import com.evbetia.player.ui.widget.base.BrowserWidget;

public class WebpageWidget extends BrowserWidget<WebpageWidgetModel> {
}
