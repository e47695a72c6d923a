/*
 * Builds a PaintDrawable whose radial gradient is created lazily for each size. The factory draws
 * a circle that fits the shorter side, then stretches it with a local matrix so it becomes an
 * ellipse filling the whole box. The margin arguments are not used in the shader.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

import android.graphics.Matrix;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.RadialGradientData;

public class RadialGradientFill extends GradientFillBase {

    @Override
    public Drawable createBackground(Shape shape, IFillData fillData, final int mL, final int mT, final int mR, final int mB) {
        final RadialGradientData gradientData = (RadialGradientData) fillData;

        final ShapeDrawable.ShaderFactory factory = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // The radius is half the shorter side, and the centre (x, x) places the circle in
                // the top-left square. For 200x100: centre (50,50), radius 50.
                final float x = Math.min(width, height) / 2f;
                final RadialGradient shader = new RadialGradient(x, x, x, gradientData.getColors(), gradientData.getRatios(), Shader.TileMode.CLAMP);

                // Skipped for a zero size, which would divide by zero, and for square boxes, which
                // need no stretch. For 200x100, scaling x by 2 moves the centre to (100,50) and
                // makes the radii 100 by 50.
                if (width > 0 && height > 0 && width != height) {
                    final Matrix matrix = new Matrix();
                    if (width > height) {
                        matrix.setScale((float) width / height, 1f);
                    } else {
                        matrix.setScale(1f, (float) height / width);
                    }
                    shader.setLocalMatrix(matrix);
                }
                return shader;
            }
        };
        final PaintDrawable drawable = new PaintDrawable();
        drawable.setShape(shape);
        drawable.setShaderFactory(factory);
        drawable.setDither(true);
        return drawable;
    }
}
