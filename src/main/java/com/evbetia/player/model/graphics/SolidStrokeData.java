/*
 * Solid stroke with color, alpha and a float weight that is rounded for drawing.
 */
package com.evbetia.player.model.graphics;

import com.google.gson.annotations.Expose;

public class SolidStrokeData extends GraphicsData implements IStrokeData {

    @Expose
    public int color = 0;
    @Expose
    public float alpha = 1;
    @Expose
    public float weight;

    @Override
    public int getFrameWidth() {
        // A zero weight is replaced by 2 and written back to the field, so the default persists; a
        // weight of 2.5 would round to 3.
        if (weight == 0) {
            weight = 2;
        }
        return Math.round(weight);
    }

    @Override
    public String getObjectType() {
        return "SolidColorStroke";
    }

}
