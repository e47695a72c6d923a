/*
 * Base contract for every UI element: visibility, geometry, margins, alignment, scale, alpha,
 * click listeners and runnables posted to run later, with constants for size modes and alignment
 * bits. Alignment packs horizontal flags into the low byte and vertical flags into the next byte,
 * so a single int holds both axes.
 */
package com.evbetia.player.ui.view;

import com.evbetia.player.model.widget.base.ScaleTransform;

public interface IView {
    /**
     * Both size modes are negative, so they cannot clash with a real non-negative size.
     */
    int MATCH_PARENT = -1;
    int WRAP_CONTENT = -2;

    /**
     * Horizontal flags sit in bits 0 to 7, and masking with HMASK extracts them.
     */
    int HMASK = 0x000000FF;
    int LEFT_MASK = 0x00000001;
    int RIGHT_MASK = 0x00000002;
    int HCENTER_MASK = 0x00000004;

    int VMASK = 0x0000FF00;
    int TOP_MASK = 0x00000100;
    int BOTTOM_MASK = 0x00000200;
    int VCENTER_MASK = 0x00000400;
    /**
     * CENTER_MASK equals VCENTER_MASK, so the CENTER_LEFT and CENTER_RIGHT rows below centre
     * vertically.
     */
    int CENTER_MASK = VCENTER_MASK;


    /**
     * Example: CENTER_RIGHT is 0x002 | 0x400 = 0x402, while NONE is 0 and sets no flags.
     */
    enum Alignment {
        TOP_LEFT(LEFT_MASK | TOP_MASK),
        BOTTOM_LEFT(LEFT_MASK | BOTTOM_MASK),
        CENTER_LEFT(LEFT_MASK | CENTER_MASK),
        TOP_RIGHT(RIGHT_MASK | TOP_MASK),
        BOTTOM_RIGHT(RIGHT_MASK | BOTTOM_MASK),
        CENTER_RIGHT(RIGHT_MASK | CENTER_MASK),

        TOP_CENTER(HCENTER_MASK | TOP_MASK),
        BOTTOM_CENTER(HCENTER_MASK | BOTTOM_MASK),
        CENTER(HCENTER_MASK | VCENTER_MASK),

        NONE(0);

        int value;

        Alignment(int val) {
            value = val;
        }

        public int maskValue() {
            return value;
        }
    }

    interface OnClickListener {
        boolean onClick(TouchEvent e);
    }

    class TouchEvent {
        float x;
        float y;
        IView view;

        public TouchEvent(IView v, float x, float y) {
            this.view = v;
            this.x = x;
            this.y = y;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }
    }


    boolean postDelayed(Runnable action, long delay);

    boolean post(Runnable action);

    boolean removeCallbacks(Runnable action);

    boolean prepare(Runnable action);

    void setVisible(boolean visible);

    boolean isVisible();

    void setMargins(float left, float top, float right, float bottom);

    /**
     * Left and right scale with sx, top and bottom with sy; a null or unscaled transform forwards
     * the values as given.
     */
    default void setMargins(float left, float top, float right, float bottom, ScaleTransform scaleTransform) {
        if (scaleTransform != null && scaleTransform.hasScale()) {
            setMargins(scaleTransform.sx(left), scaleTransform.sy(top), scaleTransform.sx(right), scaleTransform.sy(bottom));
        } else {
            setMargins(left, top, right, bottom);
        }
    }

    void setUnresctrictedMargins();

    void setPositionAlign(Alignment align);

    void bringToFront();

    void setAlpha(float alpha);

    void setScale(float sx, float sy);

    void setDimensions(float w, float h);

    void setPosition(float x, float y);

    void removeFromParent();

    void dispose();

    IContainerView getParent();

    void addOnClickListener(OnClickListener l);

    void removeOnClickListener(OnClickListener l);

    boolean isDisplayed();

    void setDisplayed(boolean displayed);

    void setIsOverlay();
}
