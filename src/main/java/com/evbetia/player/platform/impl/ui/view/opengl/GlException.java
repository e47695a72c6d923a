/*
 * Turns GLES 2.0 error codes into checked exceptions with readable messages: check reads
 * glGetError after a call and, on any code other than GL_NO_ERROR, hands it to throwGlError, which
 * appends the name from getGlErrorMessage to the caller's label.
 */
package com.evbetia.player.platform.impl.ui.view.opengl;

import android.opengl.GLES20;

/**
 * A failed GL call, compile or link. Checked, so the renderers declare it.
 */
public class GlException extends Exception {

    public GlException(String message) {
        super(message);
    }

    public static void throwGlError(String msg, int glErr) throws GlException {
        throw new GlException(msg + ": " + getGlErrorMessage(glErr));
    }

    public static String getGlErrorMessage(int glErr) {
        switch (glErr) {
            case GLES20.GL_NO_ERROR:
                return "GL_NO_ERROR";
            case GLES20.GL_INVALID_ENUM:
                return "GL_INVALID_ENUM";
            case GLES20.GL_INVALID_VALUE:
                return "GL_INVALID_VALUE";
            case GLES20.GL_INVALID_OPERATION:
                return "GL_INVALID_OPERATION";
            case GLES20.GL_INVALID_FRAMEBUFFER_OPERATION:
                return "GL_INVALID_FRAMEBUFFER_OPERATION";
            case GLES20.GL_OUT_OF_MEMORY:
                return "GL_OUT_OF_MEMORY";
            default:
                // A code outside the listed constants is shown in hex, so 4096 gives "GL error
                // 0x1000".
                return "GL error 0x" + Integer.toHexString(glErr);
        }
    }

    /**
     * Throws when glGetError reports an error for the call named by msg.
     */
    static void check(String msg) throws GlException {
        // glGetError returns one recorded error flag and clears it, so each check reports at most
        // one error.
        int err = GLES20.glGetError();
        if (err != GLES20.GL_NO_ERROR) {
            throwGlError(msg, err);
        }
    }
}
