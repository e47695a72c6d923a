/*
 * Scale alignment per axis, with parsing from layout names and a packed int that holds both axes.
 * Each constant's value matches its SFIT_ counterpart. value(h, v) puts the horizontal value in
 * the upper 16 bits and the vertical value in the lower 16, which is how the CENTER_, TOP_ and
 * BOTTOM_ ints below are built.
 */
package com.evbetia.player.ui.view;

public enum ScaleAlignment {
    FIT_CENTER(0),
    FIT_START(1),
    FIT_END(2),
    FIT_XY(3);

    public static final int SFIT_START = 1;
    public static final int SFIT_END = 2;
    public static final int SFIT_CENTER = 0;
    public static final int SFIT_XY = 3;

    public static final int CENTER = 0;
    public static final int TOP_CENTER = 1;
    public static final int BOTTOM_CENTER = 2;

    /**
     * Example: CENTER_RIGHT is FIT_END across, 2 << 16 = 131072, with FIT_CENTER 0 down; TOP_LEFT
     * is 1 << 16 | 1 = 65537.
     */
    public static final int CENTER_LEFT = 65536;
    public static final int TOP_LEFT = 65537;
    public static final int BOTTOM_LEFT = 65538;

    public static final int CENTER_RIGHT = 131072;
    public static final int TOP_RIGHT = 131073;
    public static final int BOTTOM_RIGHT = 131074;


    public final int value;

    ScaleAlignment(int v) {
        value = v;
    }


    public static int value(ScaleAlignment h, ScaleAlignment vertical) {
        return (h.value << 16) | vertical.value;
    }

    public static final String NAME_FIT_LEFT = "left";
    public static final String NAME_FIT_RIGHT = "right";
    public static final String NAME_FIT_CENTER = "center";
    public static final String NAME_FIT_START = "start";
    public static final String NAME_FIT_END = "end";


    public static final String NAME_FIT_TOP = "top";
    public static final String NAME_FIT_BOTTOM = "bottom";

    /**
     * Null or unknown names give null, and "start" and "end" are accepted on both axes.
     */
    public static ScaleAlignment getAlignH(String name){
        if (name == null) return null;
        if (NAME_FIT_CENTER.equals(name)) {
            return FIT_CENTER;
        } else if (NAME_FIT_LEFT.equals(name) || NAME_FIT_START.equals(name)) {
            return FIT_START;
        } else if (NAME_FIT_RIGHT.equals(name) || NAME_FIT_END.equals(name)) {
            return FIT_END;
        }
        return null;
    }

    public static ScaleAlignment getAlignV(String name){
        if (name == null) return null;
        if (NAME_FIT_CENTER.equals(name)) {
            return FIT_CENTER;
        } else if (NAME_FIT_TOP.equals(name) || NAME_FIT_START.equals(name)) {
            return FIT_START;
        } else if (NAME_FIT_BOTTOM.equals(name) || NAME_FIT_END.equals(name)) {
            return FIT_END;
        }
        return null;
    }

    /**
     * Horizontal names are tried first, so "center", "start" and "end" resolve there and only
     * "top" and "bottom" reach getAlignV.
     */
    public static ScaleAlignment getAlign(String name){
        ScaleAlignment a = getAlignH(name);
        if (a == null) a = getAlignV(name);
        return a;
    }
}
