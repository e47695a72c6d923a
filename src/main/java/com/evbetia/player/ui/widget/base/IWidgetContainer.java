/*
 * A parent container that is itself a child and can switch to its next slide.
 */
package com.evbetia.player.ui.widget.base;

public interface IWidgetContainer extends IWidgetChild {
    boolean switchToNextSlide();
}
