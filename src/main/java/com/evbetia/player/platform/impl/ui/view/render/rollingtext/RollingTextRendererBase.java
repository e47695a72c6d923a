/*
 * Scrolls one text horizontally or vertically, in either direction, by cutting its layout into
 * slices that a SlicePipeline prepares and rotates. initialize builds a StaticLayout, derives
 * scale, speed and slice size, fills the pipeline and starts a background switcher thread. On each
 * frame a subclass's drawFrame is expected to call updateOffset, which moves the offset by elapsed
 * time, and drawSlices, which draws the visible slices and asks the switcher thread to advance the
 * pipeline or restarts the cycle. A text change made after initialization waits for the next cycle
 * restart and is then applied on the switcher thread by reinitializing. initLock keeps frames out
 * of initialize and destroy, and updateLock guards text changes.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext;

import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Process;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.evbetia.player.platform.impl.ui.view.render.IRenderer;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice.SlicePipeline;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice.TextSlice;
import com.evbetia.player.platform.impl.ui.view.render.util.TimeDeltaAverage;
import com.evbetia.player.util.CircularArray;
import com.evbetia.player.util.LongStatCounter;
import com.evbetia.player.util.TimeStatCounter;

import java.util.concurrent.locks.ReentrantLock;

abstract public class RollingTextRendererBase implements IRenderer {

    /**
     * Set by updateText on the caller's thread and read by performUpdate on the switcher thread,
     * so it is volatile.
     */
    volatile CharSequence pendingUpdateText;

    /**
     * Slice index that was at the front of renderingSlices when the offset was last rebased; it is
     * reset to 0 by initialize and restartCycle.
     */
    int lastRenderIdx;
    /**
     * Holds the lastRenderIdx value for which a pipeline switch was last requested, so each front
     * slice triggers at most one request; -1 lets the first request through.
     */
    int lastNofifyIdx;

    /**
     * Extent of the view along the scroll axis, in pixels.
     */
    int maxRenderOffset;
    /**
     * Pixel position of the front slice's leading edge along the scroll axis; it grows in the
     * positive direction and shrinks in the negative direction.
     */
    float renderOffset;
    int renderingSliceCount;
    CircularArray<TextSlice> renderingSlices;


    SlicePipeline slicePipeline;

    /**
     * While true, updateOffset freezes scrolling until performUpdate has applied the pending text.
     */
    private volatile boolean isPendingUpdateCycleRestart = false;

    SliceSwitcherThread sliceSwitcherThread;

    int pixelHeight;
    int pixelWidth;

    Layout totalLayout;
    TextPaint textPaint;
    float totalTextHeight;
    int sliceWidth;
    int sliceHeight;


    PointF scale = new PointF(1.0f, 1.0f);
    TimeDeltaAverage frameAverage = new TimeDeltaAverage(120);
    float speedPixelPerSec;
    float drawOffsetX = 0, drawOffsetY = 0;

    final float targetViewWidth;
    final float targetViewHeight;

    CharSequence text;
    final boolean isHorizontal;
    final boolean isPositiveDirection;
    final float speed;

    volatile boolean initialized = false;

    volatile boolean paused = true;

    ReentrantLock initLock = new ReentrantLock(false);
    ReentrantLock updateLock = new ReentrantLock(false);

    boolean drawDebugSliceMark = false;
    Paint markPaint;

    public RollingTextRendererBase(CharSequence text, float targetViewWidth, float targetViewHeight, boolean isHorizontal, boolean isPositiveDirection, float speed) {


        if(drawDebugSliceMark) {
            markPaint = new Paint();
        }

        this.targetViewWidth = targetViewWidth;
        this.targetViewHeight = targetViewHeight;


        this.text = text;
        this.isHorizontal = isHorizontal;
        this.isPositiveDirection = isPositiveDirection;

        this.speed = speed;

        textPaint = new TextPaint();

        textPaint.setSubpixelText(true);

        textPaint.setHinting(Paint.HINTING_ON);
        textPaint.setLinearText(true);
        textPaint.setAntiAlias(true);

        // The size is in target-view units; the layout is measured at this size and converted to
        // pixels through scale.
        textPaint.setTextSize(28);
    }

    protected abstract void onInitialize();

    protected abstract void drawFrame(long frame) throws Exception;

    protected abstract void onDestroy();

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resume() {
        paused = false;
    }

    @Override
    public void initialize(int width, int height) {
        // Cleared before taking the locks, so onDrawFrame and updateOffset stop using the old
        // state at once; if the wait for a lock is interrupted it stays false.
        initialized = false;

        // Locks are taken initLock first, then updateLock; if updateLock cannot be taken, the
        // initLock already held is released before returning.
        boolean initLocked = false;
        try {
            initLock.lockInterruptibly();
            initLocked = true;
            updateLock.lockInterruptibly();
        } catch (InterruptedException e) {
            if (initLocked) {
                initLock.unlock();
            }
            return;
        }

        this.pixelWidth = width;
        this.pixelHeight = height;

        // Clearing this lets updateOffset resume when initialize runs from performUpdate.
        isPendingUpdateCycleRestart = false;


        try {

            pixelWidth = width;
            pixelHeight = height;
            lastRenderIdx = 0;
            lastNofifyIdx = -1;

            drawOffsetX = 0;
            drawOffsetY = 0;

            // Maps target-view units to pixels, e.g. a target width of 1280 on a 1920-pixel view
            // gives scale.x 1.5.
            scale.x = pixelWidth / targetViewWidth;
            scale.y = pixelHeight / targetViewHeight;

            long currTime = SystemClock.elapsedRealtime();

            // Example: speed 10 gives 10 / (10 + 10) * 60 = 30 px/s, and speed 100 gives about 545
            // px/s. With speed 0, 100 / 0 is float infinity, so the result is 0.
            speedPixelPerSec = speed / (10 + 100 / speed) * 60;

            if (speedPixelPerSec > 1024.0f) {
                speedPixelPerSec = 1024.0f;
            }
            frameAverage.clear();

            int contentSize;
            if (isHorizontal) {

                // Positive direction starts at 0 and moves forward. Negative direction starts at
                // the far edge with the speed negated, but a zero speed keeps the offset at 0 so
                // the text stays in view.
                if (isPositiveDirection) {
                    renderOffset = 0;
                    speedPixelPerSec *= scale.x;
                } else {
                    renderOffset = speedPixelPerSec != 0 ? pixelWidth : 0;
                    speedPixelPerSec = -speedPixelPerSec * scale.x;
                }
                maxRenderOffset = pixelWidth;

                totalLayout = new StaticLayout(text, textPaint, Integer.MAX_VALUE / 2, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

                currTime = SystemClock.elapsedRealtime();

                totalTextHeight = totalLayout.getHeight() * scale.y;

                // Centres the text across the view, e.g. height 100 with a text height of 40 gives
                // drawOffsetY 30.
                drawOffsetY = Math.round((height - totalTextHeight) / 2);

                sliceHeight = Math.min(height, (int) Math.ceil(totalTextHeight));

                contentSize = calcSliceSize((int) Math.ceil(totalLayout.getLineWidth(0)));
                sliceWidth = contentSize;

            } else {

                if (isPositiveDirection) {
                    renderOffset = 0;
                    speedPixelPerSec *= scale.y;
                } else {
                    renderOffset = speedPixelPerSec != 0 ? pixelHeight : 0;
                    speedPixelPerSec = -speedPixelPerSec * scale.y;
                }
                maxRenderOffset =  pixelHeight;

                // Wraps at the view width converted back to layout units, e.g. 1920 px / 1.5 =
                // 1280.
                totalLayout = new StaticLayout(text, textPaint, (int) Math.floor(width / scale.x), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

                currTime = SystemClock.elapsedRealtime();

                totalTextHeight = totalLayout.getHeight() * scale.y;

                contentSize = calcSliceSize((int) Math.ceil(totalTextHeight));
                sliceHeight = contentSize;

                sliceWidth = pixelWidth;
            }

            // The pipeline is created once and kept across reinitializations; its prepare callback
            // goes through prepareSliceOnSwitch to the subclass.
            if (slicePipeline == null) {
                slicePipeline = new SlicePipeline(isHorizontal, isPositiveDirection) {
                    @Override
                    protected void onPrepareSlice(SlicePipeline.SwitchedSlices slices) {
                        RollingTextRendererBase.this.prepareSliceOnSwitch(slices);
                    }

                };
            }

            // renderingSlices is fetched only after generateInitialSlices, and its size is cached
            // in renderingSliceCount.
            slicePipeline.init(totalLayout, textPaint, contentSize,  scale, width, height);

            slicePipeline.generateInitialSlices();
            renderingSlices = slicePipeline.getRenderingSlices();
            renderingSliceCount = renderingSlices.size();


            // When performUpdate reinitializes from the switcher thread itself, that thread is not
            // stopped, so it is kept and not started twice.
            if (sliceSwitcherThread == null || sliceSwitcherThread.isFinished()) {
                sliceSwitcherThread = new SliceSwitcherThread();
                sliceSwitcherThread.start();
            }
            // Runs while both locks are held and before initialized becomes true, so no frame sees
            // a half-built subclass state.
            onInitialize();

            initialized = true;
        } finally {
            initLock.unlock();
            updateLock.unlock();
        }
    }

    @Override
    public void destroy() {

        // Termination is signalled before blocking on initLock and again once it is held; lock()
        // here cannot be interrupted, unlike in initialize.
        initialized = false;
        if(slicePipeline != null) {
            slicePipeline.setTerminated();
        }

        initLock.lock();
        if(slicePipeline != null) {
            slicePipeline.setTerminated();
        }

        if(sliceSwitcherThread != null) {
            // Setting the field to null makes a later initialize create and start a new switcher
            // thread.
            sliceSwitcherThread.stop();
            sliceSwitcherThread = null;
        }

        onDestroy();

        initLock.unlock();
    }

    boolean isPendingUpdate = false;
    /**
     * While initialized, the text is only stored and flagged, and restartCycle applies it later.
     * Before initialization it replaces text directly, so the next initialize lays it out.
     */
    public void updateText(CharSequence text) {


        updateLock.lock();
        if(initialized) {
            // applied later, on cycle restart
            pendingUpdateText = text;
            isPendingUpdate = true;

        } else {
            this.text = text;
        }

        updateLock.unlock();
    }

    protected abstract void onPrepareSlice(SlicePipeline.SwitchedSlices switchedSlices);

    /**
     * The pipeline calls this from its onPrepareSlice override; subclasses may override it to wrap
     * onPrepareSlice.
     */
    protected void prepareSliceOnSwitch(SlicePipeline.SwitchedSlices slices) {
        onPrepareSlice(slices);
    }

    /**
     * One buffer is passed to switchPipelineSlice both by the switcher thread and by restartCycle
     * on the drawing thread.
     */
    SlicePipeline.SwitchedSlices switchedSlices = new SlicePipeline.SwitchedSlices();
    protected void onSwitcherThreadExit() {

    }

    protected void onSwitcherThreadInit() {

    }

    /**
     * Wraps one Thread that sleeps until invokePipelineSwitch sets switchRequested. Each wake-up
     * either advances the pipeline by one switch or applies a pending text. The work runs while
     * switchSync is held, so a caller of invokePipelineSwitch waits until a switch in progress
     * ends.
     */
    class SliceSwitcherThread implements Runnable {
        Object switchSync = new Object();
        Thread switcherThread = new Thread(this, "RollingTextSliceSwitcher");
        boolean stopped = false;
        boolean switchRequested = false;

        public void run() {

            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                onSwitcherThreadInit();
                while (!stopped && !Thread.currentThread().isInterrupted()) {

                    synchronized (switchSync) {
                        try {
                            // A request that arrives while a switch is running is recorded, so
                            // the next switch runs without waiting.
                            while (!switchRequested && !stopped) {
                                switchSync.wait();
                            }
                            switchRequested = false;
                            if(stopped) {
                                break;
                            }
                            if (Thread.currentThread().isInterrupted()) {
                                break;
                            }
                            if (slicePipeline != null) {
                                switchPipelineSlices(switchedSlices);
                            }
                        } catch (InterruptedException e) {
                            stopped = true;
                            break;
                        }

                    }
                }
                onSwitcherThreadExit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void invokePipelineSwitch() {
            synchronized (switchSync) {
                switchRequested = true;
                switchSync.notify();
            }
        }

        public void start() {
            switcherThread.setPriority(3);
            switcherThread.start();
        }

        private void switchPipelineSlices(SlicePipeline.SwitchedSlices slices) {
            // Both flags are true only after restartCycle found a different pending text;
            // otherwise the pipeline advances by one slice.
            if(isPendingUpdate && isPendingUpdateCycleRestart) {
                performUpdate();
            } else {
                slicePipeline.switchPipelineSlice(slices);
            }
        }

        /**
         * The interrupt makes a thread blocked in wait throw InterruptedException. The flag and
         * notify, set while switchSync is held, reach a thread that is mid-switch, which then
         * exits at its next loop check.
         */
        public void stop() {
            switcherThread.interrupt();
            synchronized (switchSync) {
                stopped = true;
                switcherThread.interrupt();
                switchSync.notify();
            }
        }

        /**
         * Becomes true once stop was called or a wait was interrupted.
         */
        public boolean isFinished() {
            synchronized (switchSync) {
                return stopped;
            }
        }
    };

    /**
     * Puts the offset back at the start position used by initialize and resets the slice indices.
     * A different pending text is handed to the switcher thread, which reinitializes; otherwise
     * the pipeline is rewound synchronously on the drawing thread.
     */
    private void restartCycle() throws Exception {
        int renderOffsetPx;
        if(isHorizontal) {
            if (isPositiveDirection)
                renderOffsetPx = 0;
            else
                renderOffsetPx = pixelWidth;

        } else {
            if (isPositiveDirection)
                renderOffsetPx = 0;
            else
                renderOffsetPx = pixelHeight;

        }
        renderOffset = renderOffsetPx;

        lastRenderIdx = 0;
        lastNofifyIdx = -1;
        // Pending text equal to the current text does not trigger a reinit; isPendingUpdate then
        // stays set until a later update.
        if(isPendingUpdate && !text.equals(pendingUpdateText)) {

            isPendingUpdateCycleRestart = true;
            sliceSwitcherThread.invokePipelineSwitch();

        } else {

            slicePipeline.getPipelineSlices(renderingSlices);
            // switch the pipeline until the first content slice is at the front
            while (!renderingSlices.get(0).isFirstContent()) {
                slicePipeline.switchPipelineSlice(switchedSlices);
                slicePipeline.getPipelineSlices(renderingSlices);
            }

            onResetOnCycleRestart();
        }



    }
    protected void onResetOnCycleRestart() throws Exception {

    }

    /**
     * Runs on the switcher thread while updateLock is held; ReentrantLock lets the nested
     * initialize take updateLock again.
     */
    protected void performUpdate() {

        updateLock.lock();
        if(initialized) {
            isPendingUpdate = false;
            // A null text is turned into an empty string.
            if(pendingUpdateText == null) {
                pendingUpdateText = "";
            }
            // initialize and onUpdatePerformed run only when the text actually changed.
            if(!text.equals(pendingUpdateText)) {
                text = pendingUpdateText;

                initialize(pixelWidth, pixelHeight);

                onUpdatePerformed();
            }
        } else {
            text = pendingUpdateText;
        }
        // Cleared in every branch, so scrolling resumes even when no reinit happened.
        isPendingUpdateCycleRestart = false;
        isPendingUpdate = false;

        updateLock.unlock();
    }

    protected void onUpdatePerformed() {
    }

    /**
     * Returns true only when drawOffsetX or drawOffsetY was updated for this frame. It returns
     * false when uninitialized, paused, waiting for an update, given a negative frame delta, or
     * when a visible slice is not yet prepared.
     */
    protected boolean updateOffset(long timestamp) {

        if(!initialized || paused  || isPendingUpdateCycleRestart) {
            return false;
        }

        long frameDelta = frameAverage.getFrameDelta(timestamp);
        if(frameDelta < 0) {
            return false;
        }
        slicePipeline.getPipelineSlices(renderingSlices);

        // pipeline has advanced: shift the offset by one slice
        if(renderingSlices.get(0).getSliceIndex() != lastRenderIdx) {
            // Exactly one slice size is applied, however far the index moved. Example: negative
            // direction at -530 with 512-pixel slices becomes -18, so the content stays where it
            // was on screen.
            int slicePixelSize = slicePipeline.getSlicePixelSize();
            if(!isPositiveDirection)
            {
                if (renderOffset + slicePixelSize > 0) {
                    Log.d(this.getClass().getSimpleName(), "unexpected positive offset", new Exception("unexpected positive offset" + (renderOffset + slicePixelSize)));
                }
                renderOffset += slicePixelSize;
            } else {
                if (renderOffset < 0) {
                    Log.d(this.getClass().getSimpleName(), "unexpected negative offset", new Exception("unexpected negative offset" + (renderOffset)));
                }
                renderOffset -= slicePixelSize;
            }
            lastRenderIdx = renderingSlices.get(0).getSliceIndex();
        }

        // Dividing by 1e9 treats frameDelta as nanoseconds, e.g. 30 px/s over 16,666,667 ns moves
        // 0.5 px.
        float offsetDelta = speedPixelPerSec * frameDelta / 1000000000.0f;
        renderOffset += offsetDelta;

        int offsetIdx;
        int slicePixelSize = slicePipeline.getSlicePixelSize();
        boolean isFullPrepared = true;
        if(!isPositiveDirection) {
            // In the negative direction slice i spans renderOffset + size*i to renderOffset +
            // size*(i+1). Slices entirely before 0 are skipped, the scan stops at the first one
            // starting at or past maxRenderOffset, and any unprepared slice in between blocks the
            // frame.
            for (int i = 0; i < renderingSlices.size(); i++) {

                offsetIdx = i;
                // Skip slices that are not visible
                if (renderOffset + slicePixelSize * (offsetIdx + 1) <= 0) {
                    continue;
                }

                if (renderingSlices.get(i).isPrepared()) {
                    if (renderOffset + slicePixelSize * offsetIdx < maxRenderOffset) {
                    } else break;
                } else {
                    isFullPrepared = false;
                    break;
                }

            }
        } else {
            // In the positive direction slice i spans renderOffset - size*(i+1) to renderOffset -
            // size*i. Example: offset 700, size 512, max 1920: slice 0 covers 188..700, slice 1
            // covers -324..188, and the scan stops at i = 2.
            for (int i = 0; i < renderingSlices.size(); i++) {

                offsetIdx = i;
                // Skip slices that are not visible
                if (renderOffset - slicePixelSize * (offsetIdx +1 ) >= maxRenderOffset) {
                    continue;
                }

                if (renderingSlices.get(i).isPrepared()) {
                    if (renderOffset - slicePixelSize * offsetIdx > 0) {
                    } else break;
                } else {
                    isFullPrepared = false;
                    break;
                }

            }

        }

        if(!isFullPrepared) {
            // Cancel Render Offset for waiting all slices prepared
            renderOffset -= offsetDelta;
            return false;
        }

        // Only the scroll axis follows renderOffset; the other draw offset keeps the value set in
        // initialize.
        if(isHorizontal) {
            drawOffsetX = renderOffset;
        } else {
            drawOffsetY = renderOffset;
        }

        return true;
    }

    @Override
    public void onDrawFrame(long frame) throws Exception {

        // tryLock lets a frame be skipped rather than wait for initialize or destroy; skipped
        // frames are counted.
        if (!initLock.tryLock()) {
            drawLockFailStat.add(1);
            return;
        }

        try {
            if (!initialized) {
                return;
            }

            drawFrame(frame);


        } finally {
            initLock.unlock();
        }


    }

    /**
     * offsetIdx counts slices from the front: it is positive in the negative direction and
     * negative in the positive direction.
     */
    protected abstract void drawSlice(TextSlice slice, int offsetIdx, int slicePxSize) throws Exception;

    LongStatCounter drawLockFailStat = new LongStatCounter();
    TimeStatCounter drawTimeStat = new TimeStatCounter();
    /**
     * Unprepared slices are not drawn, but their space is still counted, so later slices keep
     * their positions. After drawing, the front slice decides whether to request the next switch
     * or restart the cycle.
     */
    protected void drawSlices() throws Exception {

        int offsetIdx;
        int slicePxSize = slicePipeline.getSlicePixelSize();
        if(!isPositiveDirection) {
            for (int i = 0; i < renderingSlices.size(); i++) {

                offsetIdx = i;
                // Skip slices that are not visible
                if (renderOffset + slicePxSize * (offsetIdx + 1) < 0) {
                    continue;
                }

                TextSlice slice = renderingSlices.get(i);
                if (slice.isPrepared()) {
                    drawSlice(slice, offsetIdx, slicePxSize);
                }
                // check if rendering site of slice is visible
                if (renderOffset + slicePxSize * offsetIdx > maxRenderOffset) {
                    break;
                }
            }
        } else {
            for (int i = 0; i < renderingSlices.size(); i++) {

                offsetIdx = -i;
                // Skip slices that are not visible
                if (renderOffset - slicePxSize * (-offsetIdx + 1 ) > maxRenderOffset) {
                    continue;
                }

                TextSlice slice = renderingSlices.get(i);
                if (slice.isPrepared()) {
                    drawSlice(slice, offsetIdx, slicePxSize);
                }
                // check if rendering site of slice is visible
                if (renderOffset - slicePxSize * (-offsetIdx) < 0) {
                    break;
                }
            }
        }

        // Check transition to restart cycle to base line
        TextSlice lastSlice = renderingSlices.get(0);
        if(!lastSlice.isLastContent()) {

            // Check transition to switch cycle for next text line partially visible
            if(lastRenderIdx != lastNofifyIdx) {
                // The front slice has fully left the view once it is more than one slice past the
                // edge, e.g. offset -513 with 512-pixel slices in the negative direction.
                if((!isPositiveDirection && renderOffset < -slicePxSize) || (isPositiveDirection && renderOffset > (maxRenderOffset + slicePxSize))) {

                    lastNofifyIdx = lastRenderIdx;
                    sliceSwitcherThread.invokePipelineSwitch();

                }
            }
        } else {
            // last content has scrolled out: restart the cycle
            if((!isPositiveDirection && ((lastSlice.getContentPixelBoundary() < -renderOffset))) || (isPositiveDirection && ((renderOffset - slicePxSize +  lastSlice.getContentPixelBoundary() > maxRenderOffset)))) {
                // Negative direction: restarts once renderOffset + boundary < 0, e.g. boundary 300
                // at offset -301. Positive direction: restarts once the slice start plus the
                // boundary passes maxRenderOffset.
                restartCycle();
            }
        }

    }

    /**
     * Returns 32, 128 or 512. Example: 100 goes 32 → 128, 200 goes 32 → 128 → 512, and anything
     * above 256 gives 512. Zero or negative input gives 32.
     */
    private int calcSliceSize(int size) {

        int result = 32;
        if (size > 256) {
            result = 512;
        } else {
            for (; result < size; result = result << 2) ;
        }
        return result;
    }

}
