/*
 * Receives a participant's ready signal, identified by its model id.
 */
package com.evbetia.player.ui.transition;

public interface ITransitionMasterSlaveSync {
    void onTransitionReady(String modelId);
}
