package com.evbetia.player.platform.impl.ui.view.render.rollingtext;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Region;

import com.evbetia.player.platform.impl.ui.view.render.ICanvasRenderer;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice.SlicePipeline;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice.TextSlice;
import com.evbetia.player.platform.impl.ui.view.render.util.RenderLog;

/**
 Rolling text renderer that renders all text slices using Canvas.draw functions.

 Draws text slices directly on the slice position depending on the scroll offset
 */
public class RollingTextDrawRenderer extends RollingTextRendererBase implements ICanvasRenderer {
    /**
     * Valid for one frame only: drawFrame clears it after drawing.
     */
    Canvas canvas;

    public RollingTextDrawRenderer(CharSequence text, float width, float height, boolean isHorizontal, boolean isReverse, float speed) {
        super(text, width, height, isHorizontal, isReverse, speed);
    }

    @Override
    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    @Override
    public void drawFrame(long frameTime) throws Exception {
        // The canvas is redrawn even when updateOffset returns false, because a locked surface
        // buffer may hold an older frame rather than the previous one.
        updateOffset(frameTime);

        canvas.drawColor(0, PorterDuff.Mode.SRC); // clear prev text

        // The offset is applied once for all slices. The per-slice translations in drawSlice are
        // relative to it.
        canvas.translate(drawOffsetX, drawOffsetY);
        drawSlices();

        // Because the reference is dropped here, setCanvas must be called before every drawFrame.
        canvas = null;
    }

    @Override
    protected void drawSlice(TextSlice slice, int number, int pos) {
        // number is the slice position on the screen, it can be negative
        // pos is the slice size along the scroll axis

        canvas.save();
        {
            if (isHorizontal) {
                // In the positive direction, number 0 gives dx -1, so that slice's cell starts one
                // pos before the offset.
                int dx = isPositiveDirection ? number-1 : number;

                canvas.translate(dx * pos, 0);
                // The clip is narrowed to this slice's cell, intersected with earlier clips.
                // The restore at the end of the method drops it.
                canvas.clipRect(0, 0, pos, canvas.getHeight());


                if (!drawDebugSliceMark) {
                    slice.draw(canvas);
                } else {
                    if (drawDebugSliceMark) canvas.save();
                    slice.draw(canvas);
                    if (drawDebugSliceMark) canvas.restore();

                    // debug info
                    canvas.translate(0, -drawOffsetY);
                    // The translate above cancels drawOffsetY, so the mark is drawn at the bottom
                    // of the canvas.
                    int n = Math.abs(number);
                    int color = RenderLog.debugcolors[n % RenderLog.debugcolors.length] + 10 * n;
                    markPaint.setColor(color);
                    canvas.drawRect(0, canvas.getHeight() - 10, pos, canvas.getHeight(), markPaint);
                    canvas.drawText("p[" + number + "] s[" + slice.getSliceIndex() + "]", 0, canvas.getHeight() - 20, markPaint);
                }
            } else {
                int dy = isPositiveDirection ? number-1 : number;

                canvas.translate(0, dy * pos );
                // Same clip as the horizontal branch: the full canvas width and pos along the
                // scroll axis.
                canvas.clipRect(0, 0, canvas.getWidth(), pos);

                if (!drawDebugSliceMark) {
                    slice.draw(canvas);
                } else {
                    if (drawDebugSliceMark) canvas.save();
                    slice.draw(canvas);
                    if (drawDebugSliceMark) canvas.restore();

                    // debug info
                    canvas.translate(-drawOffsetX, 0);
                    int n = Math.abs(number);
                    int color = RenderLog.debugcolors[n % RenderLog.debugcolors.length] + 10 * n;
                    markPaint.setColor(color);
                    markPaint.setAlpha(150);
                    canvas.drawRect(0, 0, 30, pos, markPaint);
                    markPaint.setColor(Color.BLACK);
                    canvas.drawText("p[" + number + "]", 2, 20, markPaint);
                    canvas.drawText("s[" + slice.getSliceIndex() + "]", 2, 40, markPaint);
                }
            }
        }
        canvas.restore();
    }

    @Override
    protected void onPrepareSlice(SlicePipeline.SwitchedSlices slices) {
        // all slices can be drawn individually, so just prepare new slice for drawing
        slices.addedSlice.setPrepared(true);
    }

    @Override
    protected void onInitialize() {
        // all slices can be drawn individually, so prepare all slices for drawing
        for (int i = 0; i < renderingSliceCount; i++) renderingSlices.get(i).setPrepared(true);
    }

    /**
     * Slices are drawn straight onto the frame canvas, so there are no per-slice resources to
     * free.
     */
    @Override
    protected void onDestroy() {}
}
