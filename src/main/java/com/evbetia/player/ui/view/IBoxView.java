/*
 * Container contract adding an alignment setting and a view passed to setSpaceFill.
 */
package com.evbetia.player.ui.view;

public interface IBoxView extends IContainerView {

    void setAlign(IView.Alignment align);

    void setSpaceFill(IView view);
}
