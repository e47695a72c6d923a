/*
 * One gradient stop: an RGB color (white by default), a position ratio (NaN until set) and an
 * alpha (1 by default).
 */
package com.evbetia.player.model.graphics;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;

public class GradientEntry extends ModelData {

	@Expose
    public int color = 0xFFFFFF;
	@Expose
    public float ratio = Float.NaN;
	@Expose
    public float alpha = 1f;
	
}
