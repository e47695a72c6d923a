package com.evbetia.player.model.graphics;

import com.google.gson.annotations.Expose;

public class SolidFillData extends GraphicsData implements IFillData, Cloneable {

    @Expose
    public int color = 0;
    @Expose
    public float alpha = 1;

    /**
     * Used when deserializing, so that field defaults such as alpha of 1 apply.
     */
    private SolidFillData() {
    }

    /**
     * The public constructor takes a color; alpha keeps its default of 1.
     */
    public SolidFillData(int color) {
        this.color = color;
    }

    @Override
    public String toString() {
        return "SolidFillData{" +
                "color=" + color +
                ", alpha=" + alpha +
                ", " + super.toString() + "}";
    }

    @Override
    public String getObjectType() {
        return "SolidColor";
    }
}
