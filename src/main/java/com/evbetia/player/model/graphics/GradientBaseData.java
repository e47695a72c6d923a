/*
 * Shared base for gradient fills. It holds an ordered list of color stops plus a rotation, and
 * turns the stops into parallel color and ratio arrays whose indexes line up stop by stop. A null
 * or empty list gives empty arrays.
 */
package com.evbetia.player.model.graphics;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public abstract class GradientBaseData extends GraphicsData implements IFillData, Cloneable {

	@Expose
	public List<GradientEntry> entries = new ArrayList<GradientEntry>();
	@Expose
	public float rotation = 0F;
	
	public int[] getColors() {
		if (entries == null || entries.isEmpty()) {
			return new int[] {};
		} else {
			int[] colors = new int[entries.size()];
			for (int i = 0; i < colors.length; i++) {
				GradientEntry entry = entries.get(i);
				// Each stop's RGB and alpha are packed into one ARGB int; for example, color
				// 0x112233 with alpha 0.5 becomes 0x7F112233.
				colors[i] = GraphicsUtil.getColorValue(entry.color, entry.alpha);
			}
			return colors;
		}
	}
	
	public float[] getRatios() {
		if (entries == null || entries.isEmpty()) {
			return new float[] {};
		} else {
			float[] ratios = new float[entries.size()];
			for (int i = 0; i < ratios.length; i++) {
				ratios[i] = entries.get(i).ratio;
			}
			return ratios;
		}
	}
	
}
