/*
 * Container base for groups; assignPropertiesTo copies this group's width and height onto the
 * target.
 */
package com.evbetia.player.model.widget.base;

public class GroupWidgetModelBase<Model extends GroupWidgetModelBase<Model>> extends ContainerWidgetModel<Model> {

    public void assignPropertiesTo(GroupWidgetModelBase<?> target) {
        target.width = width;
        target.height = height;
    }
}
