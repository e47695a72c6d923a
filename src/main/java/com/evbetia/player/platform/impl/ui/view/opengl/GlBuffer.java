/*
 * Copies a float or short array into a direct buffer and uploads it with glBufferData as
 * GL_STATIC_DRAW. It needs a current GL context on the calling thread. No GL error is checked
 * here; GLStripe2d checks after each upload.
 */
package com.evbetia.player.platform.impl.ui.view.opengl;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Uploads data into GL buffer objects. The target is unbound afterwards.
 */
public class GlBuffer {

    public static void setFloatBuffer(int bufferHandle, int target, float[] data) {
        // The buffer is direct and in native byte order, so GL reads the memory as is. Each float
        // takes 4 bytes, so 8 floats give 32.
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // position(0) makes GL read from the first element rather than from the end left by put.
        buffer.put(data).position(0);
        GLES20.glBindBuffer(target, bufferHandle);
        GLES20.glBufferData(target, data.length * 4, buffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(target, 0);
    }

    static void setShortBuffer(int bufferHandle, int target, short[] data) {
        // Each short takes 2 bytes, so 6 indices give 12.
        ShortBuffer buffer = ByteBuffer.allocateDirect(data.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        buffer.put(data).position(0);
        GLES20.glBindBuffer(target, bufferHandle);
        GLES20.glBufferData(target, data.length * 2, buffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(target, 0);
    }
}
