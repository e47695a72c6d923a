/*
 * Holds one span of text for horizontal slices and lays it out lazily as a single unwrapped line.
 * setText assigns the text, initLayout measures it and builds the layout, and only after that are
 * width, baseline and draw usable. Very wide left-to-right single-line text is also cut into
 * sub-layouts by character count, so draw can skip the pieces outside the canvas clip. clear
 * resets the layout so the next initLayout rebuilds it.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class TextRenderBlock {
    // blocks wider than this are split into sub layouts
    static final float BLOCK_MIN_WIDTH = 16384.0F;

    private Layout blockLayout;
    private CharSequence blockText;
    private int blockIndex;
    private int layoutBaseline;
    private TextPaint blockPaint;

    /**
     * Guards initLayout so measuring and layout run once per text until clear is called.
     */
    private boolean layoutInitialized = false;
    private float blockWidth;
    private LayoutEntry[] blockSubLayout;

    /**
     * blockIndex and blockPaint survive this reset; allocateBlocks reassigns the index after
     * clearing.
     */
    public void clear() {
        this.blockLayout = null;
        this.blockText = null;
        this.blockSubLayout = null;
        this.layoutInitialized = false;
    }

    public void setText(CharSequence blockText, TextPaint blockPaint) {
        this.blockText = blockText;
        this.blockPaint = blockPaint;
    }

    public void draw(float offsetX, float offsetY, Canvas canvas) {
        if (blockSubLayout == null) {
            canvas.translate(offsetX, offsetY);
            blockLayout.draw(canvas);
            canvas.translate(-offsetX, -offsetY);
        } else {
            // On the split path only y is applied up front; each piece adds its own x.
            canvas.translate(0, offsetY);

            // Clip bounds are read after the y translation, so they share local coordinates with
            // the piece positions.
            Rect clipBounds = canvas.getClipBounds();

            for (LayoutEntry layoutEntry : blockSubLayout) {
                float x = layoutEntry.x + offsetX;
                if (x + layoutEntry.width >= clipBounds.left && x <= clipBounds.right) {
                    canvas.translate(x, 0);
                    layoutEntry.layout.draw(canvas);
                    canvas.translate(-x, 0);
                }
            }

            canvas.translate(0, -offsetY);
        }
    }

    public void initLayout() {
        if (!layoutInitialized) {
            this.blockWidth = StaticLayout.getDesiredWidth(blockText, this.blockPaint);

            // The layout width is the measured width rounded up, so that width alone never forces
            // the text to wrap.
            this.blockLayout = new StaticLayout(blockText, this.blockPaint, (int) Math.ceil(this.blockWidth), null, 1f, 0.0f, false);
            this.layoutBaseline = this.blockLayout.getLineBaseline(0);
            this.layoutInitialized = true;

            if (this.blockWidth > BLOCK_MIN_WIDTH
                    && this.blockLayout.getLineCount() == 1
                    && this.blockLayout.getParagraphDirection(0) == Layout.DIR_LEFT_TO_RIGHT)
                initSubLayout(this.blockText, this.blockWidth);
        }
    }

    private void initSubLayout(CharSequence text, float blockWidth) {
        // Example: a width of 40000 gives 2 pieces, and 1001 characters split into 500 and 501,
        // the last piece taking the remainder; since the width exceeds BLOCK_MIN_WIDTH, splits is
        // at least 1.
        int splits = (int) (blockWidth / BLOCK_MIN_WIDTH);

        if (splits > 0) {
            int splitLen = text.length() / splits;
            blockSubLayout = new LayoutEntry[splits];

            float x = 0;

            for (int i = 0; i < splits - 1; i++) {
                blockSubLayout[i] = createSubLayout(text, blockPaint, x, i * splitLen, splitLen);
                // Each piece starts where the previous piece's measured width ends.
                x = blockSubLayout[i].x + blockSubLayout[i].width;
            }

            blockSubLayout[splits - 1] = createSubLayout(text, blockPaint, x, (splits - 1) * splitLen, text.length() - (splits - 1) * splitLen);
        }
    }

    private static LayoutEntry createSubLayout(CharSequence text, TextPaint blockPaint, float x, int start, int len) {
        float width = StaticLayout.getDesiredWidth(text, start, start + len, blockPaint);

        Layout layout = new StaticLayout(text, start, start + len, blockPaint, (int) Math.ceil(width), null, 1f, 0.0f, false);

        return new LayoutEntry(layout, x, width);
    }

    public int getLayoutBaseline() {
        return layoutBaseline;
    }

    public float getBlockWidth() {
        return this.blockWidth;
    }

    public int getBlockIndex() {
        return blockIndex;
    }

    public void setBlockIndex(int blockIndex) {
        this.blockIndex = blockIndex;
    }

    static class LayoutEntry {
        public final float x;
        public final float width;
        public final Layout layout;

        public LayoutEntry(Layout layout, float x, float width) {
            this.x = x;
            this.width = width;

            this.layout = layout;
        }
    }

}
