/*
 * Contract for content that takes part in a transition. The before and can calls notify the
 * content and query whether it can take part. The prepare calls hand over a listener that is told
 * later, when the content is prepared or suspended.
 */
package com.evbetia.player.ui.transition;

public interface ITransitionable {
    void beforeTransitionTo(TransitionType transitionType);

    void beforeTransitionFrom(TransitionType transitionType);

    boolean canTransitTo(TransitionType transitionType);

    boolean canTransitFrom(TransitionType transitionType);

    void prepareTransitionTo(OnPrepareListener onPrepareListener, TransitionType transitionType, TransitionConf transitionConf);

    void prepareTransitionFrom(OnSuspendListener onSuspendListener, TransitionType transitionType);

    /**
     * Returns -1 when an implementation sets no duration of its own, the same value TransitionConf
     * uses for an unset duration.
     */
    default long getTransitionDuration() {
        return -1;
    }

    interface OnPrepareListener {
        void onPrepared(ITransitionable transitionable);
    }

    interface OnSuspendListener {
        void onSuspended(ITransitionable transitionable);
    }
}
