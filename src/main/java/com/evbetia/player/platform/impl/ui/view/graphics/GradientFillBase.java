/*
 * Shared base for gradient fills. It supplies the margin-free createBackground by delegating with
 * all four margins set to 0.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.Shape;

import com.evbetia.player.model.graphics.IFillData;

public abstract class GradientFillBase implements IFill {

    public Drawable createBackground(Shape shape, IFillData fillData) {
        return createBackground(shape, fillData, 0, 0, 0, 0);
    }
}
