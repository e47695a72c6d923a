/*
 * Creates a frame (outline) drawable for a shape from stroke data.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.Shape;

import com.evbetia.player.model.graphics.IStrokeData;

public interface IStroke {

    Drawable createFrame(Shape shape, IStrokeData strokeData);
}
