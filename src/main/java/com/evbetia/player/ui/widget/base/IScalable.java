package com.evbetia.player.ui.widget.base;

/**
 * Implemented by widgets that must react when the root scale changes.
 */
public interface IScalable {
    /**
     * Applies a new root scale.
     */
    void updateScale(float rootScaleX, float rootScaleY);
}
