/*
 * Holds four integer edges that callers change in place.
 */
package com.evbetia.player.ui.graphics;

/**
 * A mutable integer rectangle, independent of android.graphics: right and bottom are exclusive.
 */
public class Rect {
    public int left;
    public int top;
    public int right;
    public int bottom;

    /**
     * All edges start at 0, giving an empty rectangle.
     */
    public Rect() {
    }

    public Rect(int left, int top, int right, int bottom) {
        set(left, top, right, bottom);
    }

    public void set(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * No normalisation: left 2 and right 5 give 3, but right below left gives a negative width.
     */
    public int width() {
        return right - left;
    }

    public int height() {
        return bottom - top;
    }

    @Override
    public String toString() {
        return "Rect(" + left + ", " + top + " - " + right + ", " + bottom + ")";
    }
}
