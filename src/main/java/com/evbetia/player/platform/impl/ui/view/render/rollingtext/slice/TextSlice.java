/*
 * Holds one slice of rolling text and paints it onto a canvas. It paints either a single Layout
 * with its own scale and offset, or a list of render blocks lined up on one shared baseline.
 * clear() resets a slice so it can be reused. The prepared, suspended and data fields are
 * volatile, so writes to them are visible across threads through the accessors.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.text.Layout;

import java.util.List;

public class TextSlice {

    Layout layout;
    PointF scale;
    float textOffsetX = 0f, textOffsetY = 0f;

    /**
     * renderBlocks and renderBlockOffsets run in parallel: offset i is the x position used for
     * block i in draw. When renderBlocks is null, draw uses the single-layout path instead.
     */
    List<TextRenderBlock> renderBlocks = null;
    List<Float> renderBlockOffsets = null;

    /**
     * Each block is drawn at y = totalBaseline minus its own layout baseline, so all baselines
     * meet; with totalBaseline 30 and a block baseline of 22, that block is drawn at 8.
     */
    int totalBaseline = 0;

    int textStart, textEnd;
    float nextTextOffset;
    int nextTextStart;
    int contentPixelBoundary;
    boolean isEmpty;
    boolean isFirstContent; // is a first slice from first content block
    boolean isLastContent; // is a last slice from last content block

    Paint testPaint;

    int sliceIndex;

    public TextSlice() {
        testPaint = new Paint();
        testPaint.setColor(Color.BLACK);
    }

    /**
     * Resets the slice for reuse, clearing the status flags, data, layout and block lists along
     * with the offsets.
     */
    public void clear() {
        layout = null;
        scale = null;
        textOffsetX = 0;
        sliceIndex = 0;
        nextTextOffset = 0f;
        nextTextStart = 0;
        isEmpty = false;
        isFirstContent = false;
        isLastContent = false;
        contentPixelBoundary = 0;
        renderBlocks = null;
        renderBlockOffsets = null;
        prepared = false;
        suspended = false;
        data = 0;
    }

    /**
     * Nothing is drawn while the slice is suspended or empty. Because scale is applied before
     * translate, the offsets are multiplied by it: with scale.x 2 and textOffsetX 5, the text
     * moves 10 pixels. This method changes the canvas transform and does not restore it.
     */
    public void draw(Canvas canvas) {
        if(!suspended && !isEmpty()){
            if(renderBlocks==null){
                if (layout != null) {
                    // scale must be set whenever layout is non-null, since it is read without a
                    // null check.
                    canvas.scale(scale.x, scale.y);
                    canvas.translate(textOffsetX, textOffsetY);
                    layout.draw(canvas);
                }
            } else if(!isEmpty()) {
                canvas.scale(scale.x, scale.y);
                canvas.translate(0, textOffsetY);
                for (int i = 0; i < renderBlocks.size(); i++) {
                    TextRenderBlock part = renderBlocks.get(i);
                    part.draw(renderBlockOffsets.get(i), totalBaseline - part.getLayoutBaseline(), canvas);
                }
            }
        }
    }

    public int getSliceIndex() {
        return sliceIndex;
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    public int getData() {
        return data;
    }

    public void setData(int data) {
        this.data = data;
    }

    public boolean isLastContent() {
        return isLastContent;
    }

    public boolean isFirstContent() {
        return isFirstContent;
    }

    public int getContentPixelBoundary() {
        return contentPixelBoundary;
    }

    /**
     * Slice status.
     */
    volatile boolean prepared = false, suspended = false;

    /**
     * Slice data.
     */
    volatile int data;
}
