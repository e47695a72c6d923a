/*
 * Moves the text up by one slice height per slice, carrying the text's vertical offset forward as
 * nextTextOffset.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice;

class SliceGeneratorVN extends SliceGeneratorV implements ISliceGenerator {

    @Override
    public void generate(TextSlice slice, int textLineInitialPos, float initialOffsetY) {
        float sliceSize = slicePixelSize / scale.y;
        slice.textStart = textLineInitialPos;
        slice.textEnd = this.totalLayout.getLineCount();
        slice.textOffsetY = initialOffsetY;
        slice.scale = scale;
        slice.layout = this.totalLayout;

        slice.nextTextOffset = initialOffsetY - sliceSize;
        slice.nextTextStart = textLineInitialPos + 1;

        // Ends once the next offset would put the text wholly above the slice: with sliceSize 100
        // and height 250, offsets 0, -100 and -200 run, and -200 ends with boundary 50.
        if (slice.nextTextOffset < -textTotalHeight) {
            slice.nextTextStart = -1;
            slice.contentPixelBoundary = (int) Math.ceil((initialOffsetY + textTotalHeight) * slice.scale.y);
        } else
            slice.contentPixelBoundary = slicePixelSize;

    }

    @Override
    public void setTerminated() {
    }
}
