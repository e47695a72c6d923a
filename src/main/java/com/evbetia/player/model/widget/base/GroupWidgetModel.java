/*
 * Plain group container whose assignPropertiesTo copies nothing, unlike the base.
 */
package com.evbetia.player.model.widget.base;

public class GroupWidgetModel extends GroupWidgetModelBase<GroupWidgetModel> {
    @Override
    public void assignPropertiesTo(GroupWidgetModelBase<?> newWidget) {

    }
}
