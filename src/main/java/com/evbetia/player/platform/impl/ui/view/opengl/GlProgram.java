package com.evbetia.player.platform.impl.ui.view.opengl;

import android.opengl.GLES20;

/**
 * A GLES 2.0 program made of one vertex and one fragment shader.
 */
public class GlProgram {

    /**
     * A uniform looked up by name; the caller stores the location in index.
     */
    public static class GLUniformLocation {
        public String name;
        public int index;

        public GLUniformLocation(String name) {
            this.name = name;
        }
    }

    /**
     * An attribute bound to the fixed location index before the program is linked.
     */
    public static class GLAttribLocation {
        public String name;
        public int index;

        public GLAttribLocation(String name, int location) {
            this.name = name;
            this.index = location;
        }
    }

    private int program;

    /**
     * Compiles both shaders, binds the attribute locations and links. A handle from an earlier GL
     * context is replaced without a GL delete call.
     */
    public void createProgram(String vertexSrc, String fragmentSrc, GLAttribLocation[] attribs) throws GlException {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSrc);
        int fragmentShader;
        try {
            fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSrc);
        } catch (GlException e) {
            GLES20.glDeleteShader(vertexShader);
            throw e;
        }
        int handle = 0;
        try {
            handle = GLES20.glCreateProgram();
            if (handle == 0) {
                GlException.throwGlError("glCreateProgram", GLES20.glGetError());
            }
            GLES20.glAttachShader(handle, vertexShader);
            GlException.check("glAttachShader vertex");
            GLES20.glAttachShader(handle, fragmentShader);
            GlException.check("glAttachShader fragment");
        } catch (GlException e) {
            if (handle != 0) {
                GLES20.glDeleteProgram(handle);
            }
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            throw e;
        }
        for (GLAttribLocation attrib : attribs) {
            GLES20.glBindAttribLocation(handle, attrib.index, attrib.name);
            GlException.check("glBindAttribLocation " + attrib.name);
        }
        GLES20.glLinkProgram(handle);
        int[] status = new int[1];
        GLES20.glGetProgramiv(handle, GLES20.GL_LINK_STATUS, status, 0);
        // The shaders are flagged for deletion; they live on while attached to the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(handle);
            GLES20.glDeleteProgram(handle);
            throw new GlException("program link failed: " + log);
        }
        this.program = handle;
    }

    public int getProgram() {
        return program;
    }

    private static int loadShader(int type, String source) throws GlException {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            GlException.throwGlError("glCreateShader " + type, GLES20.glGetError());
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new GlException((type == GLES20.GL_VERTEX_SHADER ? "vertex" : "fragment") + " shader compile failed: " + log);
        }
        return shader;
    }
}
