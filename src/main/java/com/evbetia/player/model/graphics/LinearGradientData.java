/*
 * Linear gradient fill. All stop data comes from GradientBaseData; only the type tag differs.
 */
package com.evbetia.player.model.graphics;

public class LinearGradientData extends GradientBaseData implements Cloneable {

    public LinearGradientData() {

    }

    @Override
    public String getObjectType() {
        return "LinearGradient";
    }

}
