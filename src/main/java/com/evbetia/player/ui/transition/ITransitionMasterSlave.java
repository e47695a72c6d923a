/*
 * A participant in a coordinated transition that exposes its model id, its master's id, whether it
 * is a slave, and its transition.
 */
package com.evbetia.player.ui.transition;

public interface ITransitionMasterSlave {
    void startTransition(ITransitionMasterSlaveSync transitionMasterSlaveSync, boolean value);
    void onExternalReady();
    String getMasterId();
    String getModelId();
    boolean isSlave();
    IPresenterTransition getTransition();
}
