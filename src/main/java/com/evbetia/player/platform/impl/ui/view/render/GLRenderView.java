/*
 * Drives an IGlRenderer from a GLSurfaceView that renders continuously onto a translucent RGBA
 * surface placed on top of the window. RendererWrapper receives the GL-thread callbacks:
 * onSurfaceChanged records the new size and arms a short draw suspension, and onDrawFrame paces
 * frames and then asks updateRenderer whether to draw. updateRenderer clears the screen for two
 * frames after each size change and re-initializes the renderer only when the size differs from
 * the one it last used. setLayoutParams, running on the UI thread, can suspend drawing until the
 * next onSurfaceChanged, which is why the shared flags are volatile. Uncaught GL-thread errors are
 * logged and shown as a red toast on the main thread.
 */
package com.evbetia.player.platform.impl.ui.view.render;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.Toast;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.text.IFormattedString;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.platform.impl.ui.view.render.util.SurfaceViewUtil;
import com.evbetia.player.util.SystemUtil;

import java.util.concurrent.locks.LockSupport;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@SuppressLint("ViewConstructor")
public class GLRenderView extends GLSurfaceView implements IRendererView {

    IGlRenderer renderer;
    RendererWrapper rendererWrapper;

    /**
     * Starts true so nothing is drawn before the first onSurfaceChanged; setLayoutParams sets it
     * on a size change, and only onSurfaceChanged clears it.
     */
    volatile boolean renderSuspendedUntilChange = true;
    volatile int surfaceWidth;
    volatile int surfaceHeight;
    /**
     * Together with suspendedDrawCount, this holds back drawing for a few frames after each
     * surface change.
     */
    volatile boolean suspendedDraw = true;
    volatile int suspendedDrawCount = 0;
    volatile boolean rendererInitializing;

    /**
     * Starts at -1, which no real surface size matches, so the first release from suspension
     * always runs initialize and onSurfaceChanged on the renderer.
     */
    int rendererWidth = -1;
    int rendererHeight = -1;

    public void suspendRenderUntilChange() {
        renderSuspendedUntilChange = true;
    }


    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // MATCH_PARENT and WRAP_CONTENT are negative constants, so params using them always differ
        // from the surface size and suspend drawing.
        if (params.width != surfaceWidth || params.height != surfaceHeight) {
            suspendRenderUntilChange();
        }
        super.setLayoutParams(params);
    }

    public GLRenderView(Context context, IGlRenderer renderer) {
        super(context);

        this.setWillNotCacheDrawing(true);

        // The view itself draws nothing in onDraw; all content comes from the GL surface.
        this.setWillNotDraw(true);


        final ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();


        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means OpenGL ES
        // 2.0.
        boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;


        if (supportsEs2) {
            setEGLContextClientVersion(2);
        } else {
            throw new RuntimeException("EGL 2.0 or higher is required");
        }
        // Eight-bit RGBA with no depth or stencil buffer, together with the translucent holder
        // format, keeps framebuffer alpha so pixels cleared to transparent let what lies behind
        // the surface show through.
        this.setZOrderOnTop(true);
        this.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        this.getHolder().setFormat(PixelFormat.TRANSLUCENT);

        this.renderer = renderer;
        rendererWrapper = new RendererWrapper(renderer);
        setRenderer(rendererWrapper);
        // Continuous mode calls onDrawFrame repeatedly, and RendererWrapper.onDrawFrame does its
        // own pacing.
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        getHolder().addCallback(new SurfaceHolder.Callback() {

            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            public void surfaceCreated(SurfaceHolder holder) {
            }

            public void surfaceDestroyed(SurfaceHolder holder) {
                // Logs at verbose level only when releaseSurfaceFix returns false.
                if (!SurfaceViewUtil.releaseSurfaceFix(GLRenderView.this)) {
                    Log.v(getClass().getSimpleName(), "no fix for surface leak");
                }
            }
        });
    }

    public IRenderer getRenderer() {
        return renderer;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Marks the wrapper terminated so that later frames only clear the screen, then destroys the
     * renderer; the GL thread itself keeps running.
     */
    @Override
    public void terminate() {
        if (rendererWrapper != null) {
            rendererWrapper.terminated = true;
        }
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

    /**
     * Called from the GL thread's uncaught-exception handler; the message is built there, and
     * showing it is posted to the main looper because a Toast must be created on the UI thread.
     */
    protected void handleError(final String thread, final Throwable e) {

        AppContext.logger().error(this, thread, e);
        final IFormattedString content = IFormattedText.FACTORY.createString(
                "GL rendering has failed, disable acceleration. Error in " + thread + ": " +
                        SystemUtil.getMessage(e));
        content.setTextColor(Color.RED, 0, content.length());

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                onRenderError(content, thread, e);
            }
        });
    }

    /**
     * Subclasses can override this to report errors another way; it always runs on the main
     * thread.
     */
    protected void onRenderError(CharSequence message, String thread, Throwable e) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    public class RendererWrapper implements GLSurfaceView.Renderer {

        Thread glThread;

        IGlRenderer renderer;

        volatile boolean terminated = false;

        RendererWrapper(IGlRenderer renderer) {
            this.renderer = renderer;
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Installs the handler once for each GL thread, so a repeated onSurfaceCreated on the
            // same thread does not replace it, while a new thread gets its own.
            if (Thread.currentThread() != glThread) {
                glThread = Thread.currentThread();
                glThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        try {
                            GLRenderView.this.handleError("glThread", e);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }

            try {
                // Only the config is passed on; the EGL context, display and EGL10 arguments are
                // always null here.
                renderer.onSurfaceCreated(config, null,null, null);
            }catch (Exception e){
                // Checked exceptions are wrapped so they escape the callback and reach the
                // uncaught-exception handler installed above.
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            try {
                // Runs on the GL thread; the UI thread reads these in setLayoutParams.
                surfaceWidth = width;
                surfaceHeight = height;

                suspendedDrawCount = 0;
                suspendedDraw = true;
                renderSuspendedUntilChange = false;
            }catch (Exception e){
                throw new RuntimeException(e);
            }
        }

        /**
         * Returns true only when a frame may be drawn. After onSurfaceChanged the count is 0: the
         * first call raises it to 1 and the second to 2, and both return false; the third call
         * sees 2 > 1, ends the suspension and, if the size is new, re-initializes the renderer,
         * then returns true.
         */
        private boolean updateRenderer() throws Exception {
            if (renderSuspendedUntilChange) {
                return false;
            }

            if (suspendedDraw) {
                if (suspendedDrawCount > 1) {
                    suspendedDraw = false;
                    suspendedDrawCount = 0;
                    if (rendererWidth != surfaceWidth || rendererHeight != surfaceHeight) {
                        // Re-calculate view properties based on new surface dimension.
                        rendererInitializing = true;
                        rendererWidth = surfaceWidth;
                        rendererHeight = surfaceHeight;
                        renderer.initialize(rendererWidth, rendererHeight);
                        renderer.onSurfaceChanged( rendererWidth, rendererHeight);
                        rendererInitializing = false;

                    }

                } else {
                    suspendedDrawCount++;
                }
            }
            return !suspendedDraw;
        }

        long lastFrameTime = System.nanoTime();

        @Override
        public void onDrawFrame(GL10 gl) {
            try{
                long now = System.nanoTime();
                // Waits only while less than 5 ms have passed since the last frame, parking for
                // 16.67 ms minus the elapsed time minus 2 ms. For example, 1 ms elapsed parks
                // about 13.67 ms, after which about 14.67 ms have passed and the loop exits; a
                // frame gap of 5 ms or more does not wait at all.
                while (now - lastFrameTime < 5_000_000L) {
                    LockSupport.parkNanos(16_666_666L - (now - lastFrameTime) - 2_000_000L);
                    now = System.nanoTime();
                }
                lastFrameTime = System.nanoTime();




                // While terminated or suspended, the color buffer is cleared so no stale frame
                // remains.
                if (terminated || !updateRenderer()) {
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    return;
                }

                // The renderer gets the current System.nanoTime as its frame time.
                renderer.onDrawFrame(System.nanoTime());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

}
