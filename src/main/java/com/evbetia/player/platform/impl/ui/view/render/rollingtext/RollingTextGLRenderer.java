/*
 * Draws rolling text with OpenGL ES 2.0 by rasterizing each text slice into one shared Bitmap,
 * keeping a copy per texture slot, and drawing each slot as a textured quad moved by a translation
 * matrix. The switcher thread fills a freed slot through onPrepareSlice, and the render thread
 * uploads pending bitmaps in drawFrame or drawSlice. onSurfaceCreated sets up GL state and the
 * program, then onSurfaceChanged builds quads and textures for the current slices.
 * glInitialTextures shares the first set of texture handles so a cycle restart can reuse them
 * without redrawing. onUpdatePerformed sets a volatile flag, so the next drawFrame reruns
 * onSurfaceChanged on the render thread.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;

import com.evbetia.player.platform.impl.ui.view.opengl.AllocationTracker;
import com.evbetia.player.platform.impl.ui.view.opengl.GLStripe2d;
import com.evbetia.player.platform.impl.ui.view.opengl.GlBuffer;
import com.evbetia.player.platform.impl.ui.view.opengl.GlException;
import com.evbetia.player.platform.impl.ui.view.opengl.GlProgram;
import com.evbetia.player.platform.impl.ui.view.opengl.GlProgram.GLAttribLocation;
import com.evbetia.player.platform.impl.ui.view.opengl.GlProgram.GLUniformLocation;
import com.evbetia.player.platform.impl.ui.view.opengl.GlTexture;
import com.evbetia.player.platform.impl.ui.view.render.IGlRenderer;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice.SlicePipeline;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice.TextSlice;
import com.evbetia.player.platform.impl.ui.view.render.util.RenderLog;
import com.evbetia.player.util.TimeStatCounter;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

@SuppressWarnings("unused")
public class RollingTextGLRenderer extends RollingTextRendererBase implements IGlRenderer {

    /**
     * Name of the GL buffer holding texture coordinates; 0 means none exists yet, and
     * onSurfaceCreated resets it so the new context gets its own buffer.
     */
    int iTexVertices;
    /**
     * Scratch bitmap shared by all slices; it is only replaced when too small, so it can be larger
     * than one slice, which is why texture coordinates are scaled in onSurfaceChanged.
     */
    Bitmap sliceBitmap;
    Canvas sliceCanvas;
    Paint markPaint;
    /**
     * Set while the switcher thread runs; prepareSliceTexture compares the current thread against
     * it.
     */
    Thread switcherThread;
    List<GLUniformLocation> uniforms;
    List<GLAttribLocation> attributes;
    GLAttribLocation vPosition;
    GLAttribLocation vTexCoordinate;
    GLUniformLocation vTransform;
    GLUniformLocation fTexture;
    /**
     * Texture slots indexed by the slot number a slice stores with setData; glAllocatedSlices is
     * indexed by rendering position, glInitialTextures by slot or slice index.
     */
    GLSliceTexture[] glAllocatedSliceTextures;
    GLSlice[] glAllocatedSlices;
    GLSliceTexture[] glInitialTextures;
    GlProgram program;
    AllocationTracker allocationTracker;
    TimeStatCounter drawStatsCounter;
    /**
     * Surface size in pixels, used to turn pixel sizes and offsets into normalized device
     * coordinates, where the viewport spans 2 units per axis.
     */
    int pixelWidth;
    int pixelHeight;
    float[] vertexTransform;
    /**
     * Starts at 1 so the modulo in drawSlice is valid before onSurfaceCreated replaces it with
     * GL_MAX_TEXTURE_IMAGE_UNITS.
     */
    int maxTextureUnits;
    /**
     * Volatile because it is set through onUpdatePerformed and read and cleared by drawFrame,
     * which may run on another thread.
     */
    volatile boolean updatePerformed;


    /**
     * Builds only CPU-side state; uniform indexes and the program need a GL context and are filled
     * in onSurfaceCreated.
     */
    public RollingTextGLRenderer(CharSequence text, float width, float height, boolean isHorizontal, boolean isPositiveDirection, float speed) {
        super(text, width, height, isHorizontal, isPositiveDirection, speed);
        if (drawDebugSliceMark) {
            markPaint = new Paint();
        }

        this.program = new GlProgram();
        this.attributes = new ArrayList<>();
        this.uniforms = new ArrayList<>();
        this.vertexTransform = new float[16];
        this.vTransform = new GLUniformLocation("vTransform");
        this.uniforms.add(vTransform);
        this.vPosition = new GLAttribLocation("vPosition", 1);
        this.attributes.add(vPosition);
        this.vTexCoordinate = new GLAttribLocation("vTexCoordinate", 2);
        this.attributes.add(vTexCoordinate);
        this.fTexture = new GLUniformLocation("fTexture");
        this.uniforms.add(fTexture);
        this.drawStatsCounter = new TimeStatCounter();
        this.maxTextureUnits = 1;
        this.updatePerformed = false;
    }

    @Override
    protected void onInitialize() {
        // A bitmap at least as large as a slice is kept; otherwise the old one is recycled to free
        // its pixels before a slice-sized one is made.
        if (this.sliceBitmap == null || this.sliceBitmap.getWidth() < sliceWidth || this.sliceBitmap.getHeight() < sliceHeight) {
            if (this.sliceBitmap != null) {
                this.sliceBitmap.recycle();
            }
            this.sliceBitmap = Bitmap.createBitmap(sliceWidth, sliceHeight, Bitmap.Config.ARGB_8888);
            this.sliceCanvas = new Canvas(sliceBitmap);
        }
        // The three parallel arrays grow together and never shrink; existing slots are copied so
        // their GL handles survive. Example: 3 slots and renderingSliceCount 5 copies slots 0 to 2
        // and creates 3 and 4.
        if (this.glAllocatedSlices == null || this.glAllocatedSlices.length < renderingSliceCount) {
            GLSlice[] gl = new GLSlice[renderingSliceCount];
            GLSliceTexture[] glSliceTextures = new GLSliceTexture[renderingSliceCount];
            GLSliceTexture[] glInitialTextures = new GLSliceTexture[renderingSliceCount];
            int start = 0;
            if (this.glAllocatedSlices != null) {
                int length = this.glAllocatedSlices.length;
                for (int i = 0; i < length; i++) {
                    gl[i] = this.glAllocatedSlices[i];
                    glSliceTextures[i] = this.glAllocatedSliceTextures[i];
                    glInitialTextures[i] = this.glInitialTextures[i];
                }
                start = length;
            }
            for (int i = start; i < renderingSliceCount; i++) {
                gl[i] = new GLSlice(i, allocationTracker);
                glSliceTextures[i] = new GLSliceTexture(allocationTracker);
                glInitialTextures[i] = new GLSliceTexture(allocationTracker);
            }
            this.glAllocatedSlices = gl;
            this.glAllocatedSliceTextures = glSliceTextures;
            this.glInitialTextures = glInitialTextures;
        }
    }

    @Override
    protected void onDestroy() {
        if (this.sliceBitmap != null) {
            this.sliceBitmap.recycle();
        }
        this.sliceBitmap = null;
        this.sliceCanvas = null;
        this.glAllocatedSlices = null;
        this.glAllocatedSliceTextures = null;
    }

    /**
     * Ties the slice to texture slot base, draws it into the shared bitmap clipped to the slice
     * size and hands a copy to the slot, marked as not yet uploaded. An empty slice gets a null
     * bitmap, so the next upload only deletes the slot's old texture. Exceptions are printed and
     * swallowed, and this call then leaves the slice unmarked, so drawSlice skips it.
     */
    private void prepareSliceTexture(TextSlice slice, int base) {
        GLSliceTexture texture = this.glAllocatedSliceTextures[base];
        try {
            if (!slice.isEmpty()) {
                int sliceIndex = slice.getSliceIndex();
                // Outside the switcher thread, a slice among the first renderingSliceCount whose
                // initial texture is already uploaded is left alone, keeping its slot data and
                // texture.
                if (sliceIndex < renderingSliceCount && glInitialTextures[sliceIndex].textureUploaded && Thread.currentThread() != switcherThread) {
                    RenderLog.trace(getClass().getSimpleName(), "prepare slice on render thread, skip initial slice  " + sliceIndex);
                    return;
                }

                // drawFrame and drawSlice later find the texture through
                // glAllocatedSliceTextures[slice.getData()].
                slice.setData(base);
                long ts = SystemClock.elapsedRealtime();
                if (!drawDebugSliceMark) {
                    sliceBitmap.eraseColor(Color.TRANSPARENT);
                } else {
                    // Debug mode tints the background with a color picked from the slot number and
                    // draws two black marks at the top-left.
                    int color = RenderLog.debugcolors[base % RenderLog.debugcolors.length] + (base % 5) * 10;
                    sliceBitmap.eraseColor(color & 0xafffffff);
                    markPaint.setColor(Color.BLACK);
                    sliceCanvas.drawLine(0, 0, 10, sliceBitmap.getHeight(), markPaint);
                    sliceCanvas.drawLine(2, 2, 30, 2, markPaint);
                }
                // The clip is saved and restored so it does not carry over to the next slice drawn
                // on the shared canvas.
                sliceCanvas.save();
                sliceCanvas.clipRect(0, 0, sliceWidth, sliceHeight);
                slice.draw(sliceCanvas);
                sliceCanvas.restore();
                // setBitmap clears textureUploaded, so the GL upload waits for the render thread.
                texture.setBitmap(this.sliceBitmap.copy(Bitmap.Config.ARGB_8888, false), base);

                slice.setPrepared(true);
            } else {
                slice.setData(base);
                texture.setBitmap(null, base);
                slice.setPrepared(true);
            }
        } catch (Exception e) {
            System.err.println("error preparing slice");
            e.printStackTrace();
        }
    }

    @Override
    protected void onPrepareSlice(SlicePipeline.SwitchedSlices switchedSlices) {
        TextSlice removedSlice = switchedSlices.removedSlice;
        if (removedSlice == null) {
            throw new RuntimeException("no slice to remove, shouldn't happen");
        }
        prepareSliceTexture(switchedSlices.addedSlice, removedSlice.getData());
    }

    @Override
    protected void onSwitcherThreadInit() {
        this.switcherThread = Thread.currentThread();
    }

    @Override
    protected void onSwitcherThreadExit() {
        this.switcherThread = null;
    }

    @Override
    public void onSurfaceCreated(EGLConfig config, EGLContext eglContext, EGLDisplay eglDisplay, EGL10 gl) throws Exception {
        if (allocationTracker != null) {
            allocationTracker.clearAll();
        }

        if (glAllocatedSlices != null) {
            for (int i = 0; i < glAllocatedSlices.length; i++) {
                glAllocatedSlices[i].clear();
                glAllocatedSliceTextures[i].clear();
                glInitialTextures[i].clear();
            }
        }

        iTexVertices = 0;
        int[] tmp = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, tmp, 0);
        int err;
        if ((err = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("surface error glGetIntegerv GL_MAX_TEXTURE_IMAGE_UNITS", err);
        }
        maxTextureUnits = tmp[0];

        GLES20.glClearDepthf(1.0f);
        if ((err = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("surface error glClearDepthf", err);
        }
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        if ((err = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("surface error glDisable GL_DEPTH_TEST", err);
        }
        GLES20.glDisable(GLES20.GL_DITHER);
        if ((err = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("surface error glDisable GL_DITHER", err);
        }
        // With counter-clockwise front faces and back-face culling, triangles wound clockwise on
        // screen are discarded.
        GLES20.glFrontFace(GLES20.GL_CCW);
        if ((err = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("surface error glFrontFace", err);
        }
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        if ((err = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("surface error GL_CULL_FACE", err);
        }
        GLES20.glCullFace(GLES20.GL_BACK);
        if ((err = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("surface error GL_BACK", err);
        }
        // The vertex shader moves each position by vTransform, the scroll translation; the
        // fragment shader outputs the texture color at the interpolated coordinate.
        this.program.createProgram(
                "" +
                        "uniform mat4 vTransform;" +
                        "attribute vec4 vPosition;" +
                        "attribute vec2 vTexCoordinate;" +
                        "varying vec2 fTexCoordinate;" +
                        "void main() {" +
                        "  gl_Position = vTransform*vPosition;" +
                        "  fTexCoordinate = vTexCoordinate;" +
                        "}",
                "" +
                        "precision mediump float;" +
                        "uniform sampler2D fTexture;" +
                        "varying vec2 fTexCoordinate;" +
                        "void main() {" +
                        "  gl_FragColor = texture2D(fTexture, fTexCoordinate);" +
                        "}",
                attributes.toArray(new GLAttribLocation[attributes.size()]));

        // The program must be current before glUniform calls here and in drawFrame and drawSlice.
        GLES20.glUseProgram(program.getProgram());

        for (GLUniformLocation uniform : uniforms) {
            // A name the program lacks yields -1, and GL ignores uniform updates to location -1.
            uniform.index = GLES20.glGetUniformLocation(program.getProgram(), uniform.name);
            if ((err = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
                Log.w(RollingTextGLRenderer.class.getSimpleName(), "can't get location for " + uniform.name + " " + GlException.getGlErrorMessage(err));
            }
        }

        //init matrix
        Matrix.setIdentityM(vertexTransform, 0);
        GLES20.glUniformMatrix4fv(vTransform.index, 1, false, vertexTransform, 0);
        if ((err = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("surface error glUniformMatrix4fv", err);
        }

    }

    /**
     * Converts a slot's pixel rectangle to device coordinates, where 2 units cover pixelWidth or
     * pixelHeight. In the positive direction renderIndex r maps to -r-1, placing slots before the
     * origin. Example, horizontal with pixelWidth 800 and sliceWidth 400: r 1 gives left 0 and
     * right 1; positive direction r 0 gives ri -1, left -2 and right -1.
     */
    private void setSliceBounds(GLSlice slice) {
        if (isHorizontal) {
            int ri = isPositiveDirection ? -slice.renderIndex - 1 : slice.renderIndex;
            float pixW = 2;
            float offsetY = (drawOffsetY * pixW) / pixelHeight;

            slice.setBounds(
                    -1 + (ri * pixW * sliceWidth) / pixelWidth,
                    1 - offsetY,
                    -1 + (ri * pixW * sliceWidth) / pixelWidth + (pixW * sliceWidth) / pixelWidth,
                    1 - offsetY - (pixW * sliceHeight) / pixelHeight);
        } else {
            // Vertical slots stack downward from the top edge. Example with pixelHeight 600 and
            // sliceHeight 300: ri 1 gives top 0 and bottom -1.
            int ri = isPositiveDirection ? -slice.renderIndex - 1 : slice.renderIndex;


            float pixH = 2;
            float offsetX = (drawOffsetX * pixH) / pixelWidth;
            slice.setBounds(
                    -1 + offsetX,
                    1 - (ri * pixH * sliceHeight) / pixelHeight,
                    -1 + offsetX + (pixH * sliceWidth) / pixelWidth,
                    1 - (ri * pixH * sliceHeight) / pixelHeight - (pixH * sliceHeight) / pixelHeight
            );

        }

    }

    @Override
    protected void onUpdatePerformed() {
        this.updatePerformed = true;
    }

    @Override
    public void onSurfaceChanged(int width, int height) throws Exception {
        if (drawStatsCounter != null) {
            drawStatsCounter.start();
        }
        for (int i = 0; i < glAllocatedSlices.length; i++) {
            glAllocatedSlices[i].delete();
            glAllocatedSliceTextures[i].delete();
            glInitialTextures[i].delete();
        }
        if (allocationTracker != null) {
            allocationTracker.getAllocationsSize();
        }
        GLES20.glViewport(0, 0, width, height);

        pixelWidth = width;
        pixelHeight = height;

        // Only the slice-sized corner of the bitmap is sampled. Example: sliceWidth 300 in a
        // 400-wide bitmap gives srcW 0.75.
        float srcH = (float) sliceHeight / sliceBitmap.getHeight();
        float srcW = (float) sliceWidth / sliceBitmap.getWidth();
        float[] texcoord = new float[]{
                0, 0,
                0, srcH,
                srcW, srcH,
                srcW, 0,
        };

        int[] tmp = new int[1];
        // Generated once per context; onSurfaceCreated resets the name to 0.
        if (iTexVertices == 0) {
            GLES20.glGenBuffers(1, tmp, 0);
            iTexVertices = tmp[0];
        }
        GlBuffer.setFloatBuffer(iTexVertices, GLES20.GL_ARRAY_BUFFER, texcoord);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, iTexVertices);
        // Set once here and left enabled, so every quad drawn in drawSlice shares these texture
        // coordinates; only the position pointer changes per draw.
        GLES20.glVertexAttribPointer(vTexCoordinate.index, 2, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray(vTexCoordinate.index);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);


        // Slot i gets quad i, slice i and texture i. After upload glInitialTextures[i] shares the
        // handle, and keepOnDelete makes a later delete of the slot clear the handle instead of
        // freeing the shared texture.
        for (int i = 0; i < renderingSliceCount; i++) {
            GLSlice slice = glAllocatedSlices[i];
            slice.delete();
            setSliceBounds(slice);
            slice.upload();

            prepareSliceTexture(renderingSlices.get(i), i);
            GLSliceTexture texture = glAllocatedSliceTextures[i];
            texture.upload();
            glInitialTextures[i].assign(texture);
            texture.keepOnDelete(true);

        }
    }

    @Override
    protected void onResetOnCycleRestart() throws GlException {
        if (renderingSlices.get(0).getSliceIndex() != 0) {
            throw new RuntimeException("expected first slice on cycle restart");
        }
        for (int i = 0; i < renderingSliceCount; i++) {
            GLSliceTexture texture = glAllocatedSliceTextures[i];
            texture.delete();
            texture.assign(glInitialTextures[i]);
            //resetting texture id
            texture.keepOnDelete(true);

            TextSlice slice = renderingSlices.get(i);
            slice.setData(i);
            slice.setPrepared(true);
        }

    }

    @Override
    public void drawFrame(long frameTime) throws Exception {
        if (updatePerformed) {
            updatePerformed = false;
            onSurfaceChanged(pixelWidth, pixelHeight);
        }
        // The frame is drawn even when updateOffset returns false, because the buffer swapped in
        // after this frame may hold an older frame rather than the previous one.
        updateOffset(frameTime);

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        Matrix.setIdentityM(vertexTransform, 0);
        if (isHorizontal) {
            Matrix.translateM(vertexTransform, 0, (drawOffsetX * 2.0f) / pixelWidth, 0, 0);
        } else {
            Matrix.translateM(vertexTransform, 0, 0, -2.0f * drawOffsetY / pixelHeight, 0);
        }
        GLES20.glUniformMatrix4fv(vTransform.index, 1, false, vertexTransform, 0);
        drawSlices();
        //upload textures to gl in the render thread
        for (int i = 0; i < renderingSliceCount; i++) {
            // Slots prepared by the switcher thread since the last frame are uploaded after
            // drawing, so they are ready for the next frame; drawSlice would otherwise upload them
            // lazily.
            TextSlice slice = renderingSlices.get(i);
            if (!slice.isEmpty())
                if (slice.isPrepared()) {
                    GLSliceTexture texture = glAllocatedSliceTextures[slice.getData()];
                    if (!texture.textureUploaded) {
                        glAllocatedSliceTextures[slice.getData()].upload();
                    }
                }
        }
    }


    @Override
    protected void drawSlice(TextSlice slice, int renderingIndex, int slicePxSize) throws GlException {
        if (slice.isEmpty())
            return;

        if (renderingIndex < 0) {
            renderingIndex = -renderingIndex;
        }

        GLSlice glSlice = glAllocatedSlices[renderingIndex];

        GLSliceTexture texture = glAllocatedSliceTextures[slice.getData()];
        if (!slice.isPrepared())
            return;
        if (!texture.textureUploaded) {
            texture.upload();
        }
        int binding = renderingIndex % maxTextureUnits;
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + binding);
        GLES20.glUniform1i(fTexture.index, binding);
        texture.bind();
        glSlice.bind();
        GLES20.glEnableVertexAttribArray(vPosition.index);
        // The position pointer has offset 0 into the buffer glSlice.bind() leaves bound, so that
        // bind must come first.
        GLES20.glVertexAttribPointer(vPosition.index, 2, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, glSlice.getIndexLength(),
                GLES20.GL_UNSIGNED_SHORT, 0);
        glSlice.unbind();
        texture.unbind();
    }


    /**
     * Pairs a pending Bitmap with a GL texture. textureUploaded means the texture holds the
     * current bitmap; keepOnDelete means the handle is shared with another slot, so delete only
     * forgets it.
     */
    static class GLSliceTexture {
        GlTexture texture;
        Bitmap textureBitmap;
        boolean textureUploaded = false;
        boolean keepOnDelete = false;

        public GLSliceTexture(AllocationTracker allocationTracker) {
            this.texture = new GlTexture();
            texture.antialias = true;
            texture.setAllocationTracker(allocationTracker);
        }

        public void keepOnDelete(boolean keepOnDelete) {
            this.keepOnDelete = keepOnDelete;
        }

        /**
         * Only the reference is kept. Each slot gets its own copy of the shared sliceBitmap, so
         * upload uses the pixels drawn for this slot.
         */
        public void setBitmap(Bitmap textureBitmap, int index) {
            this.textureUploaded = false;
            this.textureBitmap = textureBitmap;

        }

        /**
         * Replaces any earlier texture. A null bitmap leaves no texture but still counts as
         * uploaded, so it is not retried each frame. The new handle is owned, so keepOnDelete is
         * reset.
         */
        public void upload() throws GlException {
            if (!textureUploaded) {
                delete();
                if (textureBitmap != null) {
                    texture.init(textureBitmap);
                }
                textureUploaded = true;
                keepOnDelete = false;
            }
        }

        /**
         * Both objects then refer to the same GL texture; keepOnDelete is not copied, so callers
         * set it.
         */
        public void assign(GLSliceTexture other) {
            texture.setHandle(other.texture.getHandle());
            textureUploaded = other.textureUploaded;
        }

        /**
         * Only a positive handle refers to an allocated texture.
         */
        public void delete() {
            if (texture.getHandle() > 0) {
                if (!keepOnDelete) {
                    texture.delete();
                } else {
                    texture.clearHandle();
                }
            }
            textureUploaded = false;
        }

        public void bind() throws GlException {
            texture.bind();
        }

        public void unbind() throws GlException {
            texture.unbind();
        }

        /**
         * Forgets the handle without a GL call, for use after the context that owned it is gone.
         */
        public void clear() {
            this.texture.clearHandle();
            textureUploaded = false;
        }
    }

    /**
     * Quad geometry for one rendering position; setBounds and upload both delete existing GL
     * buffers before rebuilding.
     */
    static class GLSlice {

        GLStripe2d renderRect;
        int renderIndex;

        public GLSlice(int renderIndex, AllocationTracker allocationTracker) {
            this.renderIndex = renderIndex;
            this.renderRect = new GLStripe2d();
            this.renderRect.setAllocationTracker(allocationTracker);
        }

        public void setBounds(float left, float top, float right, float bottom) {
            delete();
            renderRect.createRect(left, top, right, bottom);
        }

        public void upload() throws GlException {
            delete();
            renderRect.init();
        }

        public void delete() {
            if (renderRect != null) {
                renderRect.delete();
            }
        }

        /**
         * Index count passed to glDrawElements.
         */
        public int getIndexLength() {
            return renderRect.indices.length;
        }

        public void bind() throws GlException {
            renderRect.bind();

        }

        public void unbind() throws GlException {
            renderRect.unbind();
        }

        /**
         * Forgets buffer handles without GL calls, as in GLSliceTexture.clear.
         */
        public void clear() {
            if (renderRect != null) {
                this.renderRect.clearHandle();
            }
        }
    }


}
