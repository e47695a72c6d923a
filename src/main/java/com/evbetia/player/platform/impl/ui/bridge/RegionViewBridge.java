/*
 * Sets the background of a wrapped Android view from several sources: a plain color, a rounded
 * color with or without a stroke, a drawable object, a fill and stroke description, or an image
 * file. Each setter replaces the current background, and getBackground returns whatever drawable
 * is set now.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;

import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;
import com.evbetia.player.platform.impl.ui.view.graphics.AndroidGraphicsFactory;
import com.evbetia.player.ui.view.IRegionView;

import java.io.File;

/**
 * Region view wrapper
 */
public class RegionViewBridge extends ViewBridge implements IRegionView {

    public RegionViewBridge(View view) {
        super(view);
    }

    @Override
    public void setBackgroundColor(int color) {
        view.setBackgroundColor(color);
    }

    @Override
    public void setRoundedBackgroundColor(int color, int radius) {
        // RoundRectShape takes eight radii, an x and y pair for each corner, so repeating radius
        // eight times rounds all four corners equally. The null inner arguments leave the shape
        // solid.
        float[] outer = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        ShapeDrawable roundShape = new ShapeDrawable(new RoundRectShape(outer, null, null));
        roundShape.getPaint().setColor(color);
        view.setBackground(roundShape);
    }

    @Override
    public void setRoundedBackgroundColor(int color, int radius, int strokeWidth, int strokeColor) {
        // A GradientDrawable is used here so that a border of strokeWidth pixels in strokeColor is
        // drawn around the rounded fill.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        drawable.setStroke(strokeWidth, strokeColor);
        view.setBackground(drawable);
    }

    @Override
    public Object getBackground() {
        return view.getBackground();
    }

    @Override
    public void setBackground(Object background) {
        // A non-drawable object is logged and ignored, and null does nothing, so this method
        // cannot clear the background.
        if(background instanceof Drawable) {
            view.setBackground((Drawable) background);
        } else if (background != null){
            logError("unsupported background object "+background);
        }
    }

    @Override
    public void setBackground(IFillData fill, IStrokeData stroke) {
        view.setBackground(AndroidGraphicsFactory.instance.createShapeBackground(new RectShape(), fill, stroke));
    }

    @Override
    public void setBackgroundImage(File image) {
        // Drawable.createFromPath returns null for a file it cannot decode, and that null clears
        // the background.
        view.setBackground(Drawable.createFromPath(image.getPath()));
    }
}
