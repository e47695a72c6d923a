/*
 * Builds and rotates the ring of slices that a renderer draws. generateInitialSlices chains
 * generator calls, each slice resuming from the previous slice's nextTextStart and nextTextOffset,
 * until the content covers the view plus two slices or ends; it then pads with empty slices and
 * loads pipelineSlices. switchPipelineSlice swaps the first slice for the next one, generating new
 * content until the end and cycling the stored list after that. The call order is init, then
 * generateInitialSlices, then the accessors and switching; pipelineSlices also serves as the lock
 * object.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice;

import android.graphics.PointF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.evbetia.player.util.CircularArray;

import java.util.LinkedList;
import java.util.List;

public class SlicePipeline {
    TextPaint textPaint;

    CharSequence text;
    int textInitialPos;
    int slicePixelSize;
    int viewPixelSize;

    CircularArray<TextSlice> pipelineSlices;

    PointF scale;
    /**
     * Set once a generator reports the end of content; from then on generatedSlices is complete
     * and is cycled instead of generated.
     */
    boolean allSlicesIndexed;

    volatile boolean terminated = false;
    List<TextSlice> generatedSlices = new LinkedList<>();
    boolean isHorizontal;
    boolean isPositiveDirection;
    SliceGenerator sliceGenerator;

    public SlicePipeline(boolean isHorizontal, boolean isPositiveDirection) {
        this.allSlicesIndexed = false;
        this.isHorizontal = isHorizontal;
        this.isPositiveDirection = isPositiveDirection;
        this.sliceGenerator = new SliceGenerator(isHorizontal, isPositiveDirection);
    }

    public void init(Layout totalLayout, TextPaint textPaint, int slicePixelSize, PointF scale, int viewWidth, int viewHeight) {
        this.terminated = false;

        // A near-zero or negative scale would make slice sizes (pixels divided by scale) huge or
        // negative, so both axes reset to 1 in the caller's PointF.
        if (scale.x <= 0.0001 || scale.y <= 0.00001) {
            scale.x = 1.0f;
            scale.y = 1.0f;

            Log.e(getClass().getSimpleName(), "invalid scale set " + scale + ", using 1.0");
        }

        this.text = totalLayout.getText();
        this.slicePixelSize = slicePixelSize;
        this.scale = scale;

        // Positive horizontal generation walks backward from the end; positive vertical generation
        // starts at the line count, which the vertical positive generator treats as its first
        // slice.
        if (this.isHorizontal) {
            this.viewPixelSize = viewWidth;
            this.textInitialPos = (isPositiveDirection) ? text.length() - 1 : 0;
        } else {
            this.viewPixelSize = viewHeight;
            this.textInitialPos = (isPositiveDirection) ? totalLayout.getLineCount() : 0;
        }


        this.textPaint = textPaint;

        // Because terminated is volatile, a setTerminated call from another thread after the reset
        // above skips generator setup.
        if (!terminated)
            this.sliceGenerator.init(totalLayout, slicePixelSize, scale, textPaint);
    }

    public void generateInitialSlices() {
        if (this.terminated)
            return;

        clearGeneratedSlices();


        allSlicesIndexed = false;

        if (this.text.length() == 0)
            this.text = " ";

        TextSlice prevSlice = allocateSlice();

        this.sliceGenerator.generate(prevSlice, this.textInitialPos, 0);
        prevSlice.isFirstContent = true;

        addNext(prevSlice);

        // i counts the pixels generated so far; the loop stops once they exceed the view by two
        // slices, e.g. a view of 1000 with slices of 256 stops at 1536, after six slices.
        for (int i = slicePixelSize; true; i += slicePixelSize) {
            if (allSlicesIndexed || ((i - this.viewPixelSize) >= slicePixelSize * 2))
                break;

            if (this.terminated)
                return;


            prevSlice = generateNext(prevSlice);
            addNext(prevSlice);
        }

        while (generatedSlices.size() * slicePixelSize < this.viewPixelSize + slicePixelSize * 2) {
            if (this.terminated)
                return;
            generatedSlices.add(createEmptySlice());
        }


        pipelineSlices = new CircularArray<>(generatedSlices.size());

        for (int i = 0; i < generatedSlices.size(); i++) {
            if (this.terminated)
                return;

            TextSlice slice = generatedSlices.get(i);
            pipelineSlices.addLast(slice);
        }
    }

    /**
     * Empty slices carry a zero-width empty layout and their list position as index, so the cycle
     * in generateNext can step through them.
     */
    private TextSlice createEmptySlice() {
        TextSlice dummySlice = allocateSlice();
        dummySlice.isEmpty = true;
        dummySlice.layout = new StaticLayout("", textPaint, 0, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        dummySlice.scale = scale;
        dummySlice.sliceIndex = generatedSlices.size();

        return dummySlice;
    }

    private void clearGeneratedSlices() {
        for (int i = 0, j = generatedSlices.size(); i < j; i++)
            deallocateSlice(generatedSlices.get(i));

        generatedSlices.clear();
    }

    private void deallocateSlice(TextSlice slice) {
        slice.clear();
    }

    private TextSlice allocateSlice() {
        return new TextSlice();
    }

    /**
     * Copies under the pipelineSlices lock so a rotation cannot interleave with the copy.
     */
    public void getPipelineSlices(CircularArray<TextSlice> array) {
        synchronized (pipelineSlices) {
            pipelineSlices.copy(array);
        }
    }

    public CircularArray<TextSlice> getRenderingSlices() {
        synchronized (pipelineSlices) {
            CircularArray<TextSlice> array = new CircularArray<>(pipelineSlices.size());
            pipelineSlices.copy(array);
            return array;
        }
    }

    /**
     * The ring's last slice yields its successor, which replaces the first slice; result gets
     * both, each is marked unprepared, and onPrepareSlice runs outside the lock. A successor equal
     * to the last slice, possible only in a one-slice list, skips the rotation.
     */
    public void switchPipelineSlice(SwitchedSlices result) {
        if (this.terminated)
            return;

        TextSlice slice = pipelineSlices.getLast();
        TextSlice nextPipelineSlice = generateNext(slice);
        addNext(nextPipelineSlice);

        if (nextPipelineSlice != slice) {
            synchronized (pipelineSlices) {
                result.addedSlice = nextPipelineSlice;
                nextPipelineSlice.prepared = false;
                result.removedSlice = pipelineSlices.popFirstAddLast(nextPipelineSlice);
                result.removedSlice.prepared = false;
            }

            onPrepareSlice(result);
        }
    }


    private void addNext(TextSlice nextPipelineSlice) {
        if (allSlicesIndexed)
            return;

        nextPipelineSlice.sliceIndex = generatedSlices.size();
        generatedSlices.add(nextPipelineSlice);

        // A negative nextTextStart is the generators' end marker: the slice becomes last content
        // with zeroed continuation fields, and empty slices are appended, e.g. a view of 1000 with
        // slices of 256 adds six.
        if (nextPipelineSlice.nextTextStart < 0) {
            nextPipelineSlice.nextTextStart = 0;
            nextPipelineSlice.nextTextOffset = 0;

            allSlicesIndexed = true;
            nextPipelineSlice.isLastContent = true;

            int emptyBottom = this.viewPixelSize + 2 * slicePixelSize;
            for (int j = 0; j < emptyBottom; j += slicePixelSize) {
                generatedSlices.add(createEmptySlice());
            }
        }
    }


    /**
     * Before the end, a new slice is generated from the given slice's continuation; after it, the
     * stored slice that follows is returned, wrapping from the last back to index 0.
     */
    private TextSlice generateNext(TextSlice slice) {
        if (!allSlicesIndexed) {
            TextSlice newSlice = allocateSlice();
            this.sliceGenerator.generate(newSlice, slice.nextTextStart, slice.nextTextOffset);
            return newSlice;
        } else {
            int nextSliceIndex = slice.sliceIndex + 1;
            if (nextSliceIndex >= generatedSlices.size())
                nextSliceIndex = 0;

            return generatedSlices.get(nextSliceIndex);
        }
    }


    public int getSlicePixelSize() {
        return slicePixelSize;
    }

    public void setTerminated() {
        this.terminated = true;

        if (this.sliceGenerator != null)
            this.sliceGenerator.setTerminated();
    }

    /**
     * Hook called after each rotation; the base body throws a NullPointerException, so switching
     * completes only where a subclass overrides it.
     */
    protected void onPrepareSlice(SwitchedSlices slice) {
        throw null;
    }


    public static class SwitchedSlices {
        public TextSlice addedSlice;
        public TextSlice removedSlice;
    }
}
