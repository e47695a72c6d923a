/*
 * Life cycle shared by all renderers: initialize with size, resume, pause, destroy and draw
 * frames.
 */
package com.evbetia.player.platform.impl.ui.view.render;

public interface IRenderer {

    void initialize(int initialSurfaceWidth, int initialSurfaceHeight);

    void resume();

    void pause();

    void destroy();

    void onDrawFrame(long frameTime) throws Exception;
}
