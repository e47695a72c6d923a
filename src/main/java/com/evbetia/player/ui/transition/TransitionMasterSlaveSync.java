/*
 * Collects ready signals from a master and its slaves, keyed by model id. When the last expected
 * participant reports, it calls onExternalReady on every transition that reported.
 */
package com.evbetia.player.ui.transition;

import java.util.ArrayList;
import java.util.HashMap;

public class TransitionMasterSlaveSync implements ITransitionMasterSlaveSync {
    private final HashMap<String, IPresenterTransition> notReadyTransitionMap;
    private ArrayList<IPresenterTransition> readyTransitions;

    public TransitionMasterSlaveSync(ITransitionMasterSlave master, ArrayList<ITransitionMasterSlave> slaves) {
        this.readyTransitions = new ArrayList<>();
        this.notReadyTransitionMap = new HashMap<>();
        for (ITransitionMasterSlave slave : slaves) {
            this.notReadyTransitionMap.put(slave.getModelId(), slave.getTransition());
        }
        // The master is added last, so if it shares an id with a slave, its transition replaces
        // the slave's, and one signal is expected per distinct id.
        this.notReadyTransitionMap.put(master.getModelId(), master.getTransition());
    }

    @Override
    public void onTransitionReady(String modelId) {
        boolean allReady = false;
        // The lock covers the map and the ready list, so only the call that removes the final
        // entry sets allReady.
        synchronized (notReadyTransitionMap) {
            IPresenterTransition transition = this.notReadyTransitionMap.remove(modelId);
            // a repeated or unknown id yields null and must not end up in the ready list
            if (transition != null) {
                this.readyTransitions.add(transition);
            }
            if (transition != null && this.notReadyTransitionMap.isEmpty()) {
                allReady = true;
            }
        }
        // Notification runs outside the lock and happens only once, because after that every
        // removal returns null and allReady stays false.
        if (allReady) {
            for (IPresenterTransition readyTransition : this.readyTransitions) {
                readyTransition.onExternalReady();
            }
        }
    }
}
