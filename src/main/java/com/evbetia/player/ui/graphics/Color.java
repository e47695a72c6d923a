package com.evbetia.player.ui.graphics;

import com.evbetia.player.model.graphics.GraphicsUtil;

/**
 * Color values as ARGB ints.
 */
public class Color {

    /**
     * An RGB value (top byte empty) with opacity 0..1 as alpha: (0xFF0000, 1) gives 0xFFFF0000.
     */
    public static int getColor(int rgb, float opacity) {
        return GraphicsUtil.getColorValue(rgb, opacity);
    }
}
