/*
 * Shared setup for the vertical generators, which keep the whole layout and its total height so
 * each slice draws that same layout at a shifting vertical offset.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice;

import android.graphics.PointF;
import android.text.Layout;
import android.text.TextPaint;

public abstract class SliceGeneratorV implements ISliceGenerator {

    int slicePixelSize;
    PointF scale;
    Layout totalLayout;
    int textTotalHeight;


    @Override
    public void init(Layout totalLayout, int slicePixelSize, PointF scale, TextPaint textPaint) {
        this.slicePixelSize = slicePixelSize;
        this.scale = scale;

        this.totalLayout = totalLayout;
        this.textTotalHeight = totalLayout.getLineBottom(totalLayout.getLineCount() - 1);
    }
}
