/*
 * Makes the default widget factory build the Android ShapeWidget for shape models and
 * SocialImageWidget for social image models.
 */
package com.evbetia.player.platform.impl.ui.widget;

import com.evbetia.player.model.widget.ShapeWidgetModel;
import com.evbetia.player.model.widget.base.SocialImage;
import com.evbetia.player.ui.widget.DefaultWidgetFactory;
import com.evbetia.player.ui.widget.IWidget;
import com.evbetia.player.ui.widget.IWidgetMapper;

public class WidgetFactory extends DefaultWidgetFactory implements IWidgetMapper {

	@Override
	protected Class<? extends IWidget<? extends SocialImage>> getSocialImageWidgetClass() {
		return SocialImageWidget.class;
	}

	@Override
	protected Class<? extends IWidget<? extends ShapeWidgetModel>> getShapeWidgetClass() {
		return ShapeWidget.class;
	}

}
