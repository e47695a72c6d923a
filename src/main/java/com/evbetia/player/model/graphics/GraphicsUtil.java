/*
 * Static helpers for layout and color math: fitting an aspect ratio into a box, picking a readable
 * text color for a background, and packing an alpha value into an ARGB int.
 */
package com.evbetia.player.model.graphics;

import com.evbetia.player.ui.graphics.Rect;

public class GraphicsUtil {

    public static Rect fitRect(int width, int height, float aspect) {
        return fitRect(width, height, aspect, null);
    }

    public static Rect fitRect(int width, int height, float aspect, Rect result) {
        if (result == null) {
            result = new Rect();
        }
        // When the box is too narrow for the aspect, the full width is kept and the height is
        // letterboxed; for example, 100x100 with aspect 2 gives 100 < 200, top = (100 - 50) / 2 =
        // 25 and bottom = 75.
        if (width < height * aspect) {
            result.left = 0;
            result.right = width;
            result.top = (int) (height - width / aspect) / 2;
            result.bottom = height - result.top;
        } else {
            result.top = 0;
            result.bottom = height;
            result.left = (int) (width - height * aspect) / 2;
            result.right = width - result.left;
        }
        return result;
    }

    public static int getTextColorForBg(int bgColor) {
        int r = (bgColor >> 16) & 0xFF;
        int g = (bgColor >> 8) & 0xFF;
        int b = (bgColor >> 0) & 0xFF;
        // Weighted luminance on a 0..255 scale; above 0x85 the text is dark gray, otherwise
        // near-white.
        int grayLevel = (r * 299 + g * 587 + b * 114) / 1000;
        return grayLevel > 0x85 ? 0xff333333 : 0xfffafafa;
    }

    public static int getColorValue(int color, float alpha) {
	    // Alpha is expected in 0..1. Any bits already set in the color's top byte are ORed with
	    // the alpha byte rather than replaced.
	    int alpInt = (int) (alpha * 0xFF);
        return color | (alpInt << 24);
    }
    
}
