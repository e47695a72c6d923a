/*
 * Picks one of four slice generators from the scroll axis and direction at construction, then
 * forwards init, generate and setTerminated to it unchanged, so callers hold a single type
 * whatever the orientation.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice;

import android.graphics.PointF;
import android.text.Layout;
import android.text.TextPaint;

public class SliceGenerator implements ISliceGenerator {

    ISliceGenerator sliceGenerator;

    /**
     * Horizontal selects the H variants and vertical the V variants; within each, a positive
     * direction gives the P class and a negative one the N class.
     */
    public SliceGenerator(boolean isHorizontal, boolean isPositiveDirection) {
        if (isHorizontal) {
            if (!isPositiveDirection)
                sliceGenerator = new SliceGeneratorHN();
            else
                sliceGenerator = new SliceGeneratorHP();

        } else {
            if (!isPositiveDirection)
                sliceGenerator = new SliceGeneratorVN();
            else
                sliceGenerator = new SliceGeneratorVP();


        }
    }

    @Override
    public void init(Layout totalLayout, int slicePixelSize, PointF scale, TextPaint textPaint) {
        sliceGenerator.init(totalLayout, slicePixelSize, scale, textPaint);
    }

    @Override
    public void generate(TextSlice slice, int textInitialPos, float initialOffset) {
        sliceGenerator.generate(slice, textInitialPos, initialOffset);
    }

    @Override
    public void setTerminated() {
        sliceGenerator.setTerminated();
    }
}
