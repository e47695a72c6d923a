/*
 * Radial gradient fill. All stop data comes from GradientBaseData; only the type tag differs.
 */
package com.evbetia.player.model.graphics;

public class RadialGradientData extends GradientBaseData implements Cloneable {

    public RadialGradientData() {
    }

    @Override
    public String getObjectType() {
        return "RadialGradient";
    }

}
