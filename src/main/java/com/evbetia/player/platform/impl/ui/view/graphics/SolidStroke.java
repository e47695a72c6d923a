/*
 * Outlines a shape with a solid-color stroke. The Paint configuration is separated into setupFrame
 * so it can be applied to any Paint.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

import com.evbetia.player.model.graphics.GraphicsUtil;
import com.evbetia.player.model.graphics.IStrokeData;
import com.evbetia.player.model.graphics.SolidStrokeData;

public class SolidStroke implements IStroke {

    /**
     * Always returns a ShapeDrawable, which DashStroke relies on when it casts the result.
     */
    public Drawable createFrame(Shape shape, IStrokeData strokeData) {
        final ShapeDrawable shapeDrawable = new ShapeDrawable(shape);
        setupFrame(shapeDrawable.getPaint(), strokeData);
        return shapeDrawable;
    }

    /**
     * The data must be a SolidStrokeData, or the cast throws. The width is read through the
     * IStrokeData interface, and the color is built from the data's color and alpha.
     */
    public void setupFrame(Paint paint, final IStrokeData strokeData) {

        final SolidStrokeData data = (SolidStrokeData) strokeData;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeData.getFrameWidth());
        paint.setColor(GraphicsUtil.getColorValue(data.color, data.alpha));
    }
}
