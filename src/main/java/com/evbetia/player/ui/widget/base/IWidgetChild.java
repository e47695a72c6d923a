/*
 * Lets a widget reach its parent container and the root widget. ContainerWidget sets the parent on
 * creation and clears it when destroying children.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.ui.widget.RootWidget;

public interface IWidgetChild {
    IWidgetContainer getParent();

    RootWidget getRoot();

    void setParent(IWidgetContainer parent);
}
