/*
 * Describes one transition by its type and configuration, and builds its default in and out
 * animations, optionally for a given duration.
 */
package com.evbetia.player.ui.transition;

public interface ITransitionDefinition {
    public static final int DEFAULT_TRANSITION_DURATION = 1000;

    void createDefaultInAnimation();

    void createDefaultInAnimation(long duration);

    void createDefaultOutAnimation();

    void createDefaultOutAnimation(long duration);

    TransitionConf getTransitionConf();

    TransitionType getTransitionType();
}
