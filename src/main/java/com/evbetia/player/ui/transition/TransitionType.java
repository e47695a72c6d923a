/*
 * Kinds of transition; DEFAULT aliases COVER, the fallback used by TransitionConf.
 */
package com.evbetia.player.ui.transition;

public enum TransitionType {
    COVER,
    COMPLEX;

    public static final TransitionType DEFAULT = COVER;
}
