/*
 * Binds the plain group model to the group container behaviour without adding anything of its own.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.model.widget.base.GroupWidgetModel;

public class GroupWidget extends GroupWidgetBase<GroupWidgetModel> {
}
