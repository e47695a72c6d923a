package com.evbetia.player.platform.impl.ui.view.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * A 2D texture uploaded from a bitmap. A handle of 0 means no texture is held.
 */
public class GlTexture {

    private static final String KIND = "texture:";

    /** Linear filtering when set, nearest otherwise. */
    public boolean antialias;

    private int handle;
    private AllocationTracker allocationTracker;

    public void setAllocationTracker(AllocationTracker allocationTracker) {
        this.allocationTracker = allocationTracker;
    }

    /**
     * Creates a new texture from the bitmap's pixels. No mipmaps and clamped edges, so bitmaps of
     * any size work on GLES 2.0.
     */
    public void init(Bitmap bitmap) throws GlException {
        int[] tmp = new int[1];
        GLES20.glGenTextures(1, tmp, 0);
        GlException.check("glGenTextures");
        handle = tmp[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle);
        GlException.check("glBindTexture");
        int filter = antialias ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlException.check("glTexParameteri");
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GlException.check("texImage2D");
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        if (allocationTracker != null) {
            allocationTracker.allocated(KIND, handle, (long) bitmap.getWidth() * bitmap.getHeight() * 4);
        }
    }

    public int getHandle() {
        return handle;
    }

    /**
     * Takes over a handle owned elsewhere.
     */
    public void setHandle(int handle) {
        this.handle = handle;
    }

    /**
     * Forgets the handle without a GL call.
     */
    public void clearHandle() {
        handle = 0;
    }

    public void delete() {
        if (handle != 0) {
            GLES20.glDeleteTextures(1, new int[]{handle}, 0);
            if (allocationTracker != null) {
                allocationTracker.released(KIND, handle);
            }
            handle = 0;
        }
    }

    public void bind() throws GlException {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle);
        GlException.check("glBindTexture " + handle);
    }

    public void unbind() throws GlException {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GlException.check("glBindTexture 0");
    }
}
