/*
 * Container contract that adds one resetLayoutStat call to IContainerView.
 */
package com.evbetia.player.ui.view;

public interface IContainerDebugView extends IContainerView {

    void resetLayoutStat();

}
