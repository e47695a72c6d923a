/*
 * Fills a horizontal slice right to left. Starting from the right edge plus the carried-in offset,
 * blocks from the start index downward are placed so each one ends where the previous one began,
 * until the left edge is reached. A block that crosses the left edge resumes in the next slice;
 * running out of blocks ends the content.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice;

import com.evbetia.player.util.TimeStatCounter;

import java.util.ArrayList;
import java.util.List;

class SliceGeneratorHP extends SliceGeneratorH implements ISliceGenerator {

    @Override
    public void generate(TextSlice slice, int textInitialPos, float initialOffset) {
        if (SliceGeneratorH.isTrace)
            this.sliceStats.generateTime.start();

        float sliceUsedSize = initialOffset + sliceSize;
        List<TextRenderBlock> renderBlocks = new ArrayList<>(2);
        List<Float> renderBlocksOffset = new ArrayList<>(2);

        // Clamps any start index past the end to the last block; the pipeline's first call passes
        // the text length minus one.
        if (textInitialPos >= this.renderBlocks.size())
            textInitialPos = this.renderBlocks.size() - 1;

        for (int i = textInitialPos; i >= 0; i--) {
            TextRenderBlock block = this.renderBlocks.get(i);

            if (terminated)
                return;

            block.initLayout();

            sliceUsedSize -= block.getBlockWidth();

            renderBlocksOffset.add(sliceUsedSize);
            renderBlocks.add(block);

            if (sliceUsedSize <= 0) {
                break;
            }
        }

        slice.contentPixelBoundary = slicePixelSize;
        if (renderBlocks.size() > 0) {
            slice.renderBlockOffsets = renderBlocksOffset;
            slice.renderBlocks = renderBlocks;

            TextRenderBlock lastBlock = renderBlocks.get(renderBlocks.size() - 1);
            float lastBlockOffset = renderBlocksOffset.get(renderBlocks.size() - 1);

            // Example: sliceSize 100 with widths 60 (block 2) and 80 (block 1) from offset 0 gives
            // offsets 40 and -40; block 1 resumes at 40, so the next slice places it at 140-80=60
            // and shows its other 40 units.
            if (lastBlockOffset < 0) {
                slice.nextTextOffset = lastBlockOffset + lastBlock.getBlockWidth();
                slice.nextTextStart = lastBlock.getBlockIndex();
            } else {
                slice.nextTextOffset = 0;
                slice.nextTextStart = lastBlock.getBlockIndex() - 1;
                // Pixel position where the text starts, at the left edge of the leftmost block; at
                // block 0 this marks the end, since nextTextStart becomes -1.
                slice.contentPixelBoundary = (int) Math.floor(lastBlockOffset * this.scale.x);

            }
        } else {
            slice.nextTextStart = -1;
        }

        slice.totalBaseline = totalBaseline;
        slice.scale = scale;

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
