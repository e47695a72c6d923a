/*
 * Dashed variant of SolidStroke. It builds the solid frame first, then adds a dash pattern to the
 * same Paint.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

import com.evbetia.player.model.graphics.DashStrokeData;
import com.evbetia.player.model.graphics.IStrokeData;

public class DashStroke extends SolidStroke {

    @Override
    public Drawable createFrame(Shape shape, IStrokeData strokeData) {
        final DashStrokeData data = (DashStrokeData) strokeData;
        final ShapeDrawable shapeDrawable = (ShapeDrawable) super.createFrame(shape, data);
        final Paint paint = shapeDrawable.getPaint();
        // The interval array alternates dash pixels drawn and gap pixels skipped, starting at
        // phase 0. For example, dash 4 and gap 2 repeat a 6-pixel cycle along the outline.
        paint.setPathEffect(new DashPathEffect(new float[] {data.dash, data.gap}, 0));
        return shapeDrawable;
    }
}
