/*
 * Maps a widget model class to the widget presenter class that displays it.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.base.WidgetModel;

public interface IWidgetMapper {
    public Class<? extends IWidget<?>> getWidgetClass(Class<? extends WidgetModel<?>> widgetClass);
}
