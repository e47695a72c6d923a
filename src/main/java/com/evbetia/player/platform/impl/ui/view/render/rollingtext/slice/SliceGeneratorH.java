/*
 * Shared setup for the horizontal generators. init splits the layout's text into TextRenderBlock
 * items, one per formatted render block or a single one for the whole text, and records the slice
 * width in text units. Subclasses then walk these blocks in generate and use their widths to place
 * them across each slice. Block objects are pooled in allocatedBlocks and reused across init
 * calls, and the volatile terminated flag lets setTerminated from another thread stop a running
 * generate; init clears it again.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice;

import android.graphics.PointF;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextPaint;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.text.IFormattedString;
import com.evbetia.player.util.TimeStatCounter;

import java.util.ArrayList;

public abstract class SliceGeneratorH implements ISliceGenerator {

    CharSequence text;
    static boolean isTrace;

    int slicePixelSize;

    int totalBaseline;
    float sliceSize;
    PointF scale;
    volatile boolean terminated = false;

    ArrayList<TextRenderBlock> renderBlocks = new ArrayList<>();
    /**
     * This pool only grows; renderBlocks holds the first num of these entries, in order, for the
     * current text.
     */
    ArrayList<TextRenderBlock> allocatedBlocks = new ArrayList<>();
    SliceStats sliceStats = null;

    public SliceGeneratorH() {
        if (isTrace) {
            sliceStats = new SliceStats();
        }
    }

    /**
     * Grows the pool to num, then clears and reindexes the first num blocks, so each block's index
     * equals its position in renderBlocks, which generate relies on to compute nextTextStart.
     */
    private void allocateBlocks(int num) {
        if (allocatedBlocks.size() < num) {
            for (int i = allocatedBlocks.size(); i < num; i++) {
                allocatedBlocks.add(new TextRenderBlock());
            }
        }
        for (int i = 0; i < num; i++) {
            allocatedBlocks.get(i).clear();
        }
        renderBlocks.clear();
        for (int i = 0; i < num; i++) {
            TextRenderBlock block = allocatedBlocks.get(i);
            block.setBlockIndex(i);
            renderBlocks.add(block);
        }
    }

    @Override
    public void init(Layout totalLayout, int slicePixelSize, PointF scale, TextPaint textPaint) {
        this.terminated = false;
        this.text = totalLayout.getText();
        this.scale = scale;
        this.slicePixelSize = slicePixelSize;

        // Slice width in unscaled text units, e.g. 512 pixels at scale.x 2 give 256.
        this.sliceSize = (float) this.slicePixelSize / scale.x;
        this.totalBaseline = totalLayout.getLineBaseline(0);

        IFormattedString.FormatRenderBlock[] textSpans = null;

        if (text instanceof IFormattedString) {
            textSpans = ((IFormattedString) text).getRenderBlocks();
        } else if (text instanceof Spannable) {
            AppContext.logger().error(this, "FormattedText should be used instead of spannable", new RuntimeException("FormattedText should be used instead of spannable"));
            Spannable spannable = (Spannable) text;
            textSpans = spannable.getSpans(0, spannable.length(), IFormattedString.FormatRenderBlock.class);
        }


        if (textSpans != null && textSpans.length > 0) {
            this.allocateBlocks(textSpans.length);
            for (int i = 0; i < renderBlocks.size(); i++) {
                IFormattedString.FormatRenderBlock span = textSpans[i];
                renderBlocks.get(i).setText(span.getText(), textPaint);
            }
        } else {
            this.allocateBlocks(1);
            renderBlocks.get(0).setText(text, textPaint);
        }
    }

    static class SliceStats {
        TimeStatCounter generateTime = new TimeStatCounter();
    }
}
