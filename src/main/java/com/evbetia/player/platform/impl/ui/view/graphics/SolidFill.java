/*
 * Fills a shape with one color, taken from the fill data's color and alpha.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

import com.evbetia.player.model.graphics.GraphicsUtil;
import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.SolidFillData;

public class SolidFill implements IFill {

    /**
     * The cast requires a SolidFillData. Any other fill type throws ClassCastException.
     */
    public Drawable createBackground(Shape shape, IFillData fillData) {
        final SolidFillData data = (SolidFillData) fillData;
        final ShapeDrawable shapeDrawable = new ShapeDrawable(shape);

        shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
        shapeDrawable.getPaint().setColor(GraphicsUtil.getColorValue(data.color, data.alpha));
        return shapeDrawable;
    }

    /**
     * A flat color looks the same however far it extends, so the margins are ignored.
     */
    @Override
    public Drawable createBackground(Shape shape, IFillData fillData, int mL, int mT, int mR, int mB) {
        return createBackground(shape, fillData);
    }
}
