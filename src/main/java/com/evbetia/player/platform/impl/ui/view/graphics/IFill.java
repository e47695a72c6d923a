/*
 * Creates a background drawable for a shape from fill data, with an optional margin-aware variant.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.Shape;

import com.evbetia.player.model.graphics.IFillData;

public interface IFill {

    Drawable createBackground(Shape shape, IFillData fillData);

    /**
     * mL, mT, mR and mB are extra left, top, right and bottom distances. Gradient fills use them
     * to extend the gradient beyond the drawable's bounds, and SolidFill ignores them.
     */
    Drawable createBackground(Shape shape, IFillData fillData, int mL, int mT, int mR, int mB);
}
