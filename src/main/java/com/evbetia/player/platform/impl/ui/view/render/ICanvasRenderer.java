/*
 * Renderer that draws onto a Canvas supplied before each frame.
 */
package com.evbetia.player.platform.impl.ui.view.render;

import android.graphics.Canvas;

public interface ICanvasRenderer extends IRenderer {
    void setCanvas(Canvas canvas) ;
}
