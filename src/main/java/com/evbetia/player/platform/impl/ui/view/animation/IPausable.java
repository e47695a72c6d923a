/*
 * Contract for animations that can be halted and later continued, as implemented by
 * TranslateAnimationPausable.
 */
package com.evbetia.player.platform.impl.ui.view.animation;

public interface IPausable {
    void pause();
    void resume();
}
