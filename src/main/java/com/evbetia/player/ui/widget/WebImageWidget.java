/*
 * Image widget for web image media, using ImageWidgetBase without changes.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.base.WebImage;
import com.evbetia.player.ui.widget.base.ImageWidgetBase;

public class WebImageWidget extends ImageWidgetBase<WebImage> {
	
}
