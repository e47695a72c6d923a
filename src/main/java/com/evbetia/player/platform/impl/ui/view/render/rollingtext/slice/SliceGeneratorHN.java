/*
 * Fills a horizontal slice left to right. Blocks from the start index are placed at increasing
 * offsets, beginning at the carried-in offset, until the slice width is used up. A block that
 * overruns the right edge is repeated in the next slice at a negative offset, so its remainder
 * continues there. When the last block ends inside the slice, nextTextStart becomes -1 and
 * contentPixelBoundary shrinks to where the text ends.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice;

import com.evbetia.player.util.TimeStatCounter;

import java.util.ArrayList;
import java.util.List;

class SliceGeneratorHN extends SliceGeneratorH implements ISliceGenerator {

    @Override
    public void generate(TextSlice slice, int textInitialPos, float initialOffset) {
        if (SliceGeneratorH.isTrace)
            this.sliceStats.generateTime.start();

        float sliceUsedSize = initialOffset;

        List<TextRenderBlock> renderBlocks = new ArrayList<>(2);
        List<Float> renderBlocksOffset = new ArrayList<>(2);

        for (int i = textInitialPos; i < this.renderBlocks.size(); i++) {
            TextRenderBlock block = this.renderBlocks.get(i);

            // The check runs before adding, so every accepted block starts before the right edge.
            if (sliceUsedSize >= sliceSize)
                break;

            if (terminated)
                return;

            block.initLayout();

            renderBlocksOffset.add(sliceUsedSize);
            renderBlocks.add(block);

            sliceUsedSize += block.getBlockWidth();
        }

        slice.contentPixelBoundary = slicePixelSize;
        if (renderBlocks.size() > 0) {
            slice.renderBlockOffsets = renderBlocksOffset;
            slice.renderBlocks = renderBlocks;

            TextRenderBlock lastBlock = renderBlocks.get(renderBlocks.size() - 1);
            float lastBlockOffset = renderBlocksOffset.get(renderBlocks.size() - 1);

            // Example: sliceSize 100 with widths 60 and 80 from offset 0 gives offsets 0 and 60;
            // 140 exceeds 100, so block 1 resumes in the next slice at -40 and shows its last 40
            // units there.
            if (lastBlockOffset + lastBlock.getBlockWidth() > sliceSize) {
                slice.nextTextOffset = lastBlockOffset - sliceSize;
                slice.nextTextStart = lastBlock.getBlockIndex();
            } else {
                slice.nextTextOffset = 0;
                slice.nextTextStart = lastBlock.getBlockIndex() + 1;
                if (slice.nextTextStart == this.renderBlocks.size()) {
                    slice.nextTextStart = -1;
                    // Text end in pixels, e.g. blocks ending at 90 with scale.x 2 give 180.
                    slice.contentPixelBoundary = (int) Math.ceil((lastBlockOffset + lastBlock.getBlockWidth()) * this.scale.x);
                }
            }
        } else {
            slice.nextTextStart = -1;
        }


        slice.totalBaseline = totalBaseline;
        slice.scale = this.scale;

        if (SliceGeneratorH.isTrace) {
            this.sliceStats.generateTime.end();

            TimeStatCounter.TimeStatsData statsData = this.sliceStats.generateTime.getStats();
            if (statsData != null)
                System.out.println("slice generate max " + statsData.getMaxMs());
        }

    }

    @Override
    public void setTerminated() {
        this.terminated = true;
    }

}
