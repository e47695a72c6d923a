package com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice;

class SliceGeneratorVP extends SliceGeneratorV implements ISliceGenerator {

    @Override
    public void generate(TextSlice slice, int textLineInitialPos, float initialOffsetY) {
        float sliceSize = slicePixelSize / scale.y;
        slice.textStart = textLineInitialPos;
        slice.textEnd = this.totalLayout.getLineCount();
        // An offset of 0 at the first position (the line count) is treated as the first slice,
        // with the text bottom aligned to the slice bottom. sliceSize 100 and height 300 give -200.
        slice.textOffsetY = (initialOffsetY != 0 || textLineInitialPos != this.totalLayout.getLineCount()) ? initialOffsetY : (sliceSize - this.textTotalHeight);
        slice.scale = this.scale;
        slice.layout = this.totalLayout;

        // Each slice moves the layout down by one slice height.
        slice.nextTextOffset = slice.textOffsetY + sliceSize;
        slice.nextTextStart = textLineInitialPos + 1;

        // The text top has passed the slice top, so the content ends. The boundary is the top of
        // the content in pixels.
        if (slice.nextTextOffset > sliceSize) {
            slice.nextTextStart = -1;

            slice.contentPixelBoundary = (int) Math.ceil((slice.textOffsetY) * slice.scale.y);
        } else
            slice.contentPixelBoundary = slicePixelSize;

    }

    @Override
    public void setTerminated() {
    }
}
