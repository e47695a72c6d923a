/*
 * Container widget for group models that inherits all child handling from ContainerWidget
 * unchanged.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.model.widget.base.GroupWidgetModelBase;

public class GroupWidgetBase<Model extends GroupWidgetModelBase<Model>> extends ContainerWidget<Model> {
}
