package com.evbetia.player.platform.impl.ui.view.opengl;

import android.opengl.GLES20;

/**
 * A 2D rectangle in clip space, kept as a vertex buffer (two floats per vertex) and an index
 * buffer of two triangles. The geometry stays when the GL buffers are deleted, so it can be
 * uploaded again.
 */
public class GLStripe2d {

    private static final String KIND = "buffer:";

    /** Vertices top-left, bottom-left, bottom-right, top-right, matching the texture coordinates. */
    private float[] vertices;
    /** Two counter-clockwise triangles, drawn with GL_UNSIGNED_SHORT. */
    public short[] indices;

    private int vertexBuffer;
    private int indexBuffer;
    private AllocationTracker allocationTracker;

    public void setAllocationTracker(AllocationTracker allocationTracker) {
        this.allocationTracker = allocationTracker;
    }

    public void createRect(float left, float top, float right, float bottom) {
        vertices = new float[]{
                left, top,
                left, bottom,
                right, bottom,
                right, top,
        };
        indices = new short[]{0, 1, 2, 0, 2, 3};
    }

    /**
     * Uploads the geometry into new GL buffers.
     */
    public void init() throws GlException {
        int[] tmp = new int[2];
        GLES20.glGenBuffers(2, tmp, 0);
        GlException.check("glGenBuffers");
        vertexBuffer = tmp[0];
        indexBuffer = tmp[1];
        GlBuffer.setFloatBuffer(vertexBuffer, GLES20.GL_ARRAY_BUFFER, vertices);
        GlException.check("vertex buffer data");
        GlBuffer.setShortBuffer(indexBuffer, GLES20.GL_ELEMENT_ARRAY_BUFFER, indices);
        GlException.check("index buffer data");
        if (allocationTracker != null) {
            allocationTracker.allocated(KIND, vertexBuffer, vertices.length * 4L);
            allocationTracker.allocated(KIND, indexBuffer, indices.length * 2L);
        }
    }

    /**
     * Frees the GL buffers only.
     */
    public void delete() {
        if (vertexBuffer != 0 || indexBuffer != 0) {
            GLES20.glDeleteBuffers(2, new int[]{vertexBuffer, indexBuffer}, 0);
            if (allocationTracker != null) {
                allocationTracker.released(KIND, vertexBuffer);
                allocationTracker.released(KIND, indexBuffer);
            }
        }
        clearHandle();
    }

    /**
     * Forgets the buffer handles without a GL call.
     */
    public void clearHandle() {
        vertexBuffer = 0;
        indexBuffer = 0;
    }

    public void bind() throws GlException {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        GlException.check("bind stripe buffers");
    }

    public void unbind() throws GlException {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GlException.check("unbind stripe buffers");
    }
}
