/*
 * Scrolls text by drawing each text slice once into its own transparent off-screen bitmap, then
 * placing those bitmaps on the frame canvas at positions taken from the current scroll offset. A
 * fixed pool of renderingSliceCount bitmap slots is filled in onInitialize. Each slice records its
 * slot index through setData. When the pipeline switches slices, the incoming slice is drawn into
 * the slot freed by the outgoing one, and a cycle restart redraws every slot. setCanvas must
 * supply the target canvas before drawFrame, and onDestroy recycles the pool.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.SystemClock;

import com.evbetia.player.platform.impl.ui.view.opengl.GlException;
import com.evbetia.player.platform.impl.ui.view.render.ICanvasRenderer;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice.SlicePipeline;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice.TextSlice;
import com.evbetia.player.platform.impl.ui.view.render.util.RenderLog;
import com.evbetia.player.util.CircularArray;

/**
 Rolling text renderer that renders all text slices to own bitmaps and then
 draws those bitmaps using Canvas.drawBitmap.

 Draws all text slices to separate bitmap each time that slice arrives.
 Only renderingSliceCount slices are rendered. Slice positions are calculated during drawing.
 */
public class RollingTextBitmapRenderer extends RollingTextRendererBase implements ICanvasRenderer {
    /**
     * Indexed by slot number; a slice finds its bitmap through the slot index it holds in getData.
     */
    Bitmap[] sliceBitmaps;
    Canvas[] sliceCanvas;

    /**
     * Bitmap filtering applies when a bitmap lands on a fractional position, which the float draw
     * offsets can produce.
     */
    Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    Paint bmpMarkPaint;

    /**
     * Target canvas for drawFrame and the slice helpers; it stays null until setCanvas is called.
     */
    Canvas canvas;

    public RollingTextBitmapRenderer(CharSequence text, float width, float height, boolean isHorizontal, boolean isReverse, float speed) {
        super(text, width, height, isHorizontal, isReverse, speed);

        if (drawDebugSliceMark) bmpMarkPaint = new Paint();

        bitmapPaint.setAntiAlias(true);
    }

    @Override
    protected void onInitialize() {
        // One bitmap and one canvas per rendering slot, each sliceWidth by sliceHeight pixels, so
        // any slice fits any slot.
        sliceBitmaps = new Bitmap[renderingSliceCount];
        sliceCanvas = new Canvas[renderingSliceCount];

        for (int i = 0; i < renderingSliceCount; i++) {
            // ARGB_8888 keeps an alpha channel, so the areas around the glyphs stay transparent
            // when blitted.
            sliceBitmaps[i] = Bitmap.createBitmap(sliceWidth, sliceHeight, Bitmap.Config.ARGB_8888);
            sliceCanvas[i] = new Canvas(sliceBitmaps[i]);

            prepareSliceBitmap(renderingSlices.get(i), i);
        }
    }

    @Override
    protected void onResetOnCycleRestart() throws GlException {
        // redraw all bitmaps on cycle restart
        CircularArray<TextSlice> slices = renderingSlices;
        // Slot i is refilled with renderingSlices.get(i), which assumes the window has restarted
        // at slice 0.
        if (slices.get(0).getSliceIndex() != 0) throw new RuntimeException("expected first slice on cycle restart");
        for (int i = 0; i < renderingSliceCount; i++) {
            prepareSliceBitmap(renderingSlices.get(i), i);
        }
    }

    @Override
    protected void onDestroy() {
        // The null check lets destroy run even when onInitialize never allocated the pool.
        if (sliceBitmaps != null) for (int i = 0; i < sliceBitmaps.length; i++) sliceBitmaps[i].recycle();
        sliceBitmaps = null;
        sliceCanvas = null;
    }

    private void prepareSliceBitmap(TextSlice slice, int bmpIndex) {
        SystemClock.elapsedRealtime();
        {
            // The slot index stored here is read back by onPrepareSlice to reuse the slot and by
            // renderSliceH/V to pick the bitmap.
            slice.setData(bmpIndex); // slice now uses this bitmap

            Bitmap bitmap = sliceBitmaps[bmpIndex];
            Canvas tempCanvas = sliceCanvas[bmpIndex];

            // A reused slot still holds the previous slice's pixels, so it is cleared to
            // transparent before drawing.
            bitmap.eraseColor(Color.TRANSPARENT);
            if (drawDebugSliceMark) {
                bmpMarkPaint.setColor(Color.BLACK);
                tempCanvas.drawLine(0, 0, 10, tempCanvas.getHeight(), bmpMarkPaint);
            }

            // The save/restore pair discards any transform or clip that slice.draw leaves on the
            // slot canvas, which is reused for later slices.
            tempCanvas.save();

            slice.draw(tempCanvas);

            tempCanvas.restore();

            slice.setPrepared(true);
        }
    }

    @Override
    protected void onPrepareSlice(SlicePipeline.SwitchedSlices slices) {
        TextSlice slice = slices.removedSlice;
        // Without a removed slice there is no free slot, because every slot is held by a live
        // slice.
        if (slice == null) throw new RuntimeException("no slice to remove, shouldn't happen");

        // place the new slice in the bitmap slot of the removed slice
        prepareSliceBitmap(slices.addedSlice, slice.getData());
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

        // SRC mode replaces every pixel with transparent instead of blending over the old frame.
        canvas.drawColor(0, PorterDuff.Mode.SRC); // clear prev text
        canvas.save();
        {
            canvas.scale(1.00001f, 1.00001f);
            drawSlices();
        }
        canvas.restore();
    }

    @Override
    protected void drawSlice(TextSlice slice, int number, int pos) {
        // number is the slice position on the screen, it can be negative
        // pos is the slice size along the scroll axis

        if (isHorizontal) {
            // The debug branch draws the same bitmap, then overlays a colored bar and a label
            // showing the screen position, slot and slice index.
            if (!drawDebugSliceMark) {
                renderSliceH(slice, number, pos);
            } else {
                renderSliceH(slice, number, pos);

                canvas.save();
                {
                    int dx = isPositiveDirection ? number - 1 : number;

                    // Uses the same x formula as renderSliceH, so the mark sits under its bitmap.
                    canvas.translate(drawOffsetX + dx * pos, 0);

                    int n = Math.abs(number);
                    // The colour varies with the absolute position, so neighbouring slices get
                    // different marks.
                    int color = RenderLog.debugcolors[n % RenderLog.debugcolors.length] + 10 * n;
                    markPaint.setColor(color);

                    canvas.drawRect(0, canvas.getHeight() - 10, pos, canvas.getHeight(), markPaint);
                    canvas.drawText("p[" + number + "] b[" + slice.getData() + "] s[" + slice.getSliceIndex() + "]", 0, canvas.getHeight() - 20, markPaint);

                }
                canvas.restore();
            }
        } else {
            if (!drawDebugSliceMark) {
                renderSliceV(slice, number, pos);

            } else {
                renderSliceV(slice, number, pos);

                canvas.save();
                {
                    int dy = isPositiveDirection ? number - 1 : number;

                    canvas.translate(0, drawOffsetY + dy * pos);

                    int n = Math.abs(number);
                    int color = RenderLog.debugcolors[n % RenderLog.debugcolors.length] + 10 * n;
                    markPaint.setColor(color);
                    markPaint.setAlpha(150);
                    canvas.drawRect(0, 0, 30, pos, markPaint);
                    markPaint.setColor(Color.BLACK);
                    canvas.drawText("p[" + number + "]", 2, 20, markPaint);
                    canvas.drawText("s[" + slice.getSliceIndex() + "]", 2, 40, markPaint);

                }
                canvas.restore();
            }
        }
    }

    private void renderSliceH(TextSlice slice, int number, int pos) {
        // Slices are shifted one cell back in the positive direction. For example, with number 2,
        // pos 100 and drawOffsetX 30, x is 30 + 1*100 = 130, otherwise 30 + 2*100 = 230.
        int dx = isPositiveDirection ? number - 1 : number;
        canvas.drawBitmap(sliceBitmaps[slice.getData()], drawOffsetX + dx * pos, drawOffsetY, bitmapPaint);
    }

    private void renderSliceV(TextSlice slice, int number, int pos) {
        int dy = isPositiveDirection ? number - 1 : number;
        // Vertical counterpart of renderSliceH: x stays at drawOffsetX and y moves in cells of
        // pos.
        canvas.drawBitmap(sliceBitmaps[slice.getData()], drawOffsetX, drawOffsetY + dy * pos, bitmapPaint);
    }
}
