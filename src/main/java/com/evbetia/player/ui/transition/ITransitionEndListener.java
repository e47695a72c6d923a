/*
 * Called when a transition between two presenters ends, with its duration and whether it
 * completed.
 */
package com.evbetia.player.ui.transition;

import com.evbetia.player.ui.IModelPresenter;

public interface ITransitionEndListener {
    void onTransitionEnd(IModelPresenter<?> fromPresenter, IModelPresenter<?> toPresenter, long duration, boolean completed);
}
