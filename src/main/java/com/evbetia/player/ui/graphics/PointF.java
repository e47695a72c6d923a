/*
 * Holds a float x,y pair that callers change in place with set.
 */
package com.evbetia.player.ui.graphics;

/**
 * A mutable point with float coordinates, independent of android.graphics.
 */
public class PointF {
    public float x;
    public float y;

    public PointF(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Uses exact == on floats, so a NaN coordinate never matches.
     */
    public boolean equals(float x, float y) {
        return this.x == x && this.y == y;
    }

    @Override
    public String toString() {
        return "PointF(" + x + ", " + y + ")";
    }
}
