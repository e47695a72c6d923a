/*
 * Builds a PaintDrawable whose linear gradient is computed lazily for each size. The shader
 * factory snaps the rotation to one of four directions and places the start and end points from
 * the current width, height and margins. The colors and ratios come straight from the gradient
 * data, with CLAMP extending the end colors.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.LinearGradientData;

public class LinearGradientFill extends GradientFillBase {

    public Drawable createBackground(Shape shape, IFillData fillData, final int mL, final int mT, final int mR, final int mB) {

        final LinearGradientData gradientData = (LinearGradientData) fillData;

        // The factory runs on each resize, so the gradient endpoints always track the drawable's
        // current size.
        final ShapeDrawable.ShaderFactory factory = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {

                float x0 = 0;
                float y0 = 0;
                float x1 = 0;
                float y1 = 0;

                // Snaps to the nearest 45° and reduces modulo 180 into -45..90: 100 → 90, 200 → 0,
                // -90 → 90 and 135 → -45. Only 90, 45 and -45 get their own case. 0 falls to the
                // horizontal default.
                final int rotation = ((((int) Math.round(gradientData.rotation / 45d)) * 45 % 180) + 269) % 180 - 89;
                switch (rotation) {
                    // Horizontal, from -mL to width + mR, so margins push the gradient ends
                    // outside the visible bounds.
                    default:
                        x0 = -mL;
                        x1 = width + mR;
                        break;
                    case 90:
                        y0 = -mT;
                        y1 = height + mB;
                        break;
                    // Runs from bottom-left toward top-right inside the margin-enlarged box. For a
                    // 100x50 box with no margins: start (0,50), meanXY -25, end (75,-25). The line
                    // perpendicular to the gradient at the end point passes through the top-right
                    // corner (100,0), so the full color range spans the box.
                    case -45:
                        width += mL + mR;
                        height += mT + mB;
                        float meanXY = (float) (height - width) / 2;
                        y1 = meanXY - mT;
                        x1 = (float) (width + height) / 2 - mL;
                        x0 = -mL;
                        y0 = height - mT;
                        break;
                    // meanXY reuses the variable declared in the -45 case, since all cases share
                    // one switch scope. For a 100x50 box: start (0,0), end (75,75). The
                    // perpendicular at the end point passes through the bottom-right corner
                    // (100,50).
                    case 45:
                        width += mL + mR;
                        height += mT + mB;
                        meanXY = (float) (width + height)/2;
                        y1 = meanXY - mT;
                        x1 = meanXY - mL;
                        x0 = -mL;
                        y0 = -mT;
                        break;
                }

                return new LinearGradient(x0, y0, x1, y1, gradientData.getColors(), gradientData.getRatios(), Shader.TileMode.CLAMP);
            }
        };
        final PaintDrawable drawable = new PaintDrawable();
        drawable.setShape(shape);
        drawable.setShaderFactory(factory);
        drawable.setDither(true);
        return drawable;
    }
}
