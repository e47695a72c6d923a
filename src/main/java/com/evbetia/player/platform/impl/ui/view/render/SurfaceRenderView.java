/*
 * Draws an ICanvasRenderer onto a translucent SurfaceView from its own DrawThread. The holder
 * callbacks start a new thread when the surface is created, store the size and set sizeChanged
 * when it changes, and stop the thread when it is destroyed. The thread waits for the first size,
 * then loops, destroying and re-initializing the renderer on each size change before calling
 * frameCallback directly with System.nanoTime. frameCallback locks the canvas, lends it to the
 * renderer for one onDrawFrame call and posts it. Errors and interrupts set finished, which ends
 * the loop.
 */
package com.evbetia.player.platform.impl.ui.view.render;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evbetia.player.util.TimeStatCounter;

public class SurfaceRenderView extends SurfaceView implements IRendererView {


    ICanvasRenderer renderer;
    DrawThread looperThread;
    /**
     * Written by the holder callbacks on the UI thread and read by DrawThread, hence volatile.
     */
    volatile int surfaceWidth, surfaceHeight;
    volatile boolean sizeChanged = false;
    Thread logThread;

    public SurfaceRenderView(Context context, final ICanvasRenderer renderer) {
        super(context);
        this.renderer = renderer;
        setWillNotDraw(true);
        this.setZOrderOnTop(true);
        this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        getHolder().addCallback(new SurfaceHolder.Callback() {
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                SurfaceRenderView.this.surfaceWidth = width;
                SurfaceRenderView.this.surfaceHeight = height;
                sizeChanged = true;
            }

            public void surfaceCreated(SurfaceHolder holder) {
                createFrameThread();
            }

            public void surfaceDestroyed(SurfaceHolder holder) {
                destroyLogThread();
                destroyFrameThread();
                sizeChanged = false;
            }
        });

    }


    /**
     * The canvas is set only for the draw call and cleared afterwards, so the renderer holds it
     * only while it is locked; drawStatsCounter times the draw.
     */
    private void onRender(Canvas canvas, long frameTime) throws Exception {

        drawStatsCounter.start();
        renderer.setCanvas(canvas);
        renderer.onDrawFrame(frameTime);
        renderer.setCanvas(null);
        drawStatsCounter.end();
    }

    private void createFrameThread() {

        // Stops any running thread first so that only one thread ever draws to the holder.
        destroyFrameThread();

        looperThread = new DrawThread();
        looperThread.start();
    }

    private void destroyFrameThread() {
        if (looperThread != null) {
            // quit sets finished and interrupts any sleep, and join waits for run to end before
            // the renderer is destroyed.
            looperThread.quit();
            try {
                looperThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            looperThread = null;

        }
        // destroy can run several times in a row (at the end of run, here, and again in
        // terminate), so IRenderer.destroy has to tolerate repeated calls.
        if (renderer != null) {
            renderer.destroy();
        }


    }

    private void destroyLogThread() {
        if (logThread != null) {
            logThread.interrupt();
            logThread = null;

        }
    }

    class DrawThread extends Thread {

        volatile boolean finished = false;

        Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                if(finished)
                    return;
                // The start time is recorded only once, on the first frame this thread draws.
                if(animationStartTime==0)
                {
                    animationStartTime = frameTimeNanos;
                }

                animationTime = frameTimeNanos;

                // lockCanvas can return null while the surface is not ready; that frame is then
                // skipped with a 30 ms wait.
                Canvas canvas = getHolder().lockCanvas();
                if (canvas != null) {
                    try {
                        onRender(canvas, animationTime);
                    } catch (Exception e) {
                        e.printStackTrace();
                        finished = true;
                    } finally {
                        // The canvas is unlocked and posted even when rendering throws.
                        getHolder().unlockCanvasAndPost(canvas);
                    }
                } else {
                    try {
                        Thread.sleep(30);
                    } catch (Exception e) {
                        finished = true;
                    }
                }
                try {
                    // A 5 ms pause after each frame limits the loop rate; an interrupt from quit
                    // ends drawing.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    finished = true;

                }

            }
        };

        public boolean isFinished() {
            return this.isInterrupted() || finished;
        }

        @Override
        public void run() {

            // wait for the first surface size before rendering
            while (!sizeChanged) {
                // An interrupt during this wait returns before the renderer is ever initialized.
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    finished = true;
                    return;
                }
            }
            while (!isFinished()) {
                if(sizeChanged)
                {
                    // The flag is cleared before the size is read, so a change arriving during
                    // re-initialization triggers another one on the next loop.
                    sizeChanged = false;
                    int w = surfaceWidth;
                    int h = surfaceHeight;
                    // The renderer is torn down and rebuilt at the new size rather than resized in
                    // place.
                    renderer.destroy();
                    renderer.initialize(w,h);
                }
                frameCallback.doFrame(System.nanoTime());

            }
            // Runs once the loop ends, whether through quit, an error or an interrupt.
            renderer.destroy();

        }

        public void quit() {

            finished = true;
            this.interrupt();
        }
    }

    TimeStatCounter drawStatsCounter = new TimeStatCounter();
    long animationStartTime = 0;
    long animationTime = 0;

    public IRenderer getRenderer() {
        return renderer;
    }






    @Override
    public void terminate() {
        // Stops and joins the draw thread, which itself destroys the renderer, then destroys it
        // once more.
        destroyFrameThread();
        if (renderer != null) {
            renderer.destroy();
        }
    }

    @Override
    public void resume() {
        if (renderer != null) {
            renderer.resume();
        }
    }

    @Override
    public void pause() {
        if (renderer != null) {
            renderer.pause();
        }
    }
}
