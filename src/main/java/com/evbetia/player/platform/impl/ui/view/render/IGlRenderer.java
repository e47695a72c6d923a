/*
 * Renderer for GL surfaces: gets the EGL config when the surface is created, and the new size when
 * its dimensions change.
 */
package com.evbetia.player.platform.impl.ui.view.render;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public interface IGlRenderer extends IRenderer {

    void onSurfaceCreated(EGLConfig config, EGLContext eglContext, EGLDisplay eglDisplay, EGL10 egl) throws Exception;
    void onSurfaceChanged(int surfaceWidth, int surfaceHeight) throws Exception;

}
