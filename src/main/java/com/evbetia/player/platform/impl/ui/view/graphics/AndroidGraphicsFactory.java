/*
 * Dispatches drawable creation for shape fills and strokes to handlers chosen by the data's object
 * type string. The shared instance fills two maps in reload: three fill types and two stroke
 * types. createFrame and the createBackground overloads look the handler up and delegate to it.
 * createShapeBackground combines an optional fill and an optional stroke into one drawable.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.shapes.Shape;

import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidGraphicsFactory implements IFill, IStroke {

    /**
     * Single shared instance: the constructor is private, and createShapeBackground routes through
     * this instance.
     */
    public static final AndroidGraphicsFactory instance = new AndroidGraphicsFactory();

    /**
     * Keyed by IStrokeData.getObjectType(). A type with no entry is rejected in getStroke.
     */
    Map<String, IStroke> strokeHandlers = new HashMap<>(2);
    Map<String, IFill> fillHandlers = new HashMap<>(3);

    /**
     * Clears both maps before refilling them, so handlers added after construction are dropped.
     * Returns this so calls can be chained.
     */
    protected AndroidGraphicsFactory reload() {
        fillHandlers.clear();
        fillHandlers.put("SolidColor", new SolidFill());
        fillHandlers.put("LinearGradient", new LinearGradientFill());
        fillHandlers.put("RadialGradient", new RadialGradientFill());

        strokeHandlers.clear();
        strokeHandlers.put("SolidColorStroke", new SolidStroke());
        strokeHandlers.put("SolidColorDash", new DashStroke());

        return this;
    }

    private AndroidGraphicsFactory() {
        reload();
    }

    /**
     * An unknown type throws a RuntimeException naming the type, instead of returning null to the
     * caller.
     */
    protected IStroke getStroke(final IStrokeData data) {
        IStroke result = strokeHandlers.get(data.getObjectType());
        if (result == null) {
            throw new RuntimeException("stroke handler not found for " + data.getObjectType());
        }
        return result;
    }

    protected IFill getFill(final IFillData data) {
        IFill result = fillHandlers.get(data.getObjectType());
        if (result == null) {
            throw new RuntimeException("fill handler not found for " + data.getObjectType());
        }
        return result;
    }

    @Override
    public Drawable createFrame(Shape shape, IStrokeData strokeData) {
        return getStroke(strokeData).createFrame(shape, strokeData);
    }

    @Override
    public Drawable createBackground(Shape shape, IFillData fillData) {
        return getFill(fillData).createBackground(shape, fillData);
    }

    @Override
    public Drawable createBackground(Shape shape, IFillData fillData, int mL, int mT, int mR, int mB) {
        return getFill(fillData).createBackground(shape, fillData, mL, mT, mR, mB);
    }

    /** returns the fill and/or stroke drawable (layered if both), or null, if no data available */
    public Drawable createShapeBackground(Shape shape, IFillData fill, IStrokeData stroke) {

        // The fill is added before the stroke. LayerDrawable draws its layers in array order, so
        // the frame is painted over the background.
        List<Drawable> dw = new ArrayList<>();
        if (fill != null) {
            dw.add(AndroidGraphicsFactory.instance.createBackground(shape, fill));
        }
        if (stroke != null) {
            dw.add(AndroidGraphicsFactory.instance.createFrame(shape, stroke));
        }

        if (dw.size() > 0) {
            // One drawable is returned unwrapped. Two are layered. With both arguments null, the
            // result is null.
            return dw.size() == 1 ? dw.get(0) : new LayerDrawable(dw.toArray(new Drawable[0]));
        } else {
            return null;
        }
    }
}
