/*
 * Contract for a transition engine that animates the switch from one presenter to another inside a
 * container view. It supports optional effects and a background, builds default definitions, and
 * can be linked to an external sync so that several transitions start together.
 */
package com.evbetia.player.ui.transition;

import com.evbetia.player.ui.IModelPresenter;
import com.evbetia.player.ui.view.IContainerView;

public interface IPresenterTransition {
    void setEffectsEnabled(boolean enabled);

    boolean getEffectsEnabled();

    Object getBackground();

    void setBackground(Object background);

    void reset();

    ITransitionDefinition createDefaultDefinition(long duration);

    ITransitionDefinition createDefaultDefinition(TransitionConf transitionConf);

    ITransitionDefinition createDefaultDefinition();

    void invoke(IContainerView containerView, ITransitionEndListener transitionEndListener, ITransitionDefinition transitionDefinition, IModelPresenter<?> fromPresenter, IModelPresenter<?> toPresenter);

    ITransitionMasterSlaveSync getExternalSync();

    /**
     * Links this transition to a shared sync under the given model id. The sync calls
     * onExternalReady once every participant has reported ready.
     */
    void setExternalSync(ITransitionMasterSlaveSync transitionMasterSlaveSync, String modelId);

    void onExternalReady();
}
