/*
 * Holds one presenter's transition status: prepared and suspended flags plus one pending prepare
 * listener and one pending suspend listener. A listener set while its flag is already true is
 * called at once; otherwise it waits until onPrepared or onSuspended sets the flag, is called, and
 * is then cleared. Each listener receives the presenter given to the constructor.
 */
package com.evbetia.player.ui;

import com.evbetia.player.ui.transition.ITransitionable;

public class ModelPresenterState {
    boolean isPrepared;
    boolean isSuspended;
    ITransitionable.OnSuspendListener onSuspendListener;
    ITransitionable.OnPrepareListener onPrepareListener;
    IModelPresenter<?> presenter;

    public ModelPresenterState(IModelPresenter<?> presenter) {
        this.presenter = presenter;
    }

    public void setOnPreparedListener(final ITransitionable.OnPrepareListener onPrepareListener) {
        // A null listener is stored as null, which drops any pending one.
        if (isPrepared && onPrepareListener != null)
            onPrepareListener.onPrepared(presenter);
        else
            this.onPrepareListener = onPrepareListener;
    }

    public void setOnSuspendedListener(ITransitionable.OnSuspendListener onSuspendListener) {
        if (isSuspended && onSuspendListener != null) {
            onSuspendListener.onSuspended(presenter);
            this.onSuspendListener = null;
        } else {
            this.onSuspendListener = onSuspendListener;
        }
    }

    public void onPrepared() {
        isPrepared = true;
        if (onPrepareListener != null) {
            onPrepareListener.onPrepared(presenter);
            onPrepareListener = null;
        }
    }

    public void onSuspended() {
        isSuspended = true;
        if (onSuspendListener != null) {
            onSuspendListener.onSuspended(presenter);
            onSuspendListener = null;
        }
    }

    public void setPrepared(boolean prepared) {
        isPrepared = prepared;
    }

    public void setSuspended(boolean suspended) {
        isSuspended = suspended;
    }

    public boolean isPrepared() {
        return isPrepared;
    }

    public boolean isSuspended() {
        return isSuspended;
    }
}
