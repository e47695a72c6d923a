/*
 * Dashed stroke description that adds dash and gap lengths to a solid stroke and reports the
 * "SolidColorDash" type tag.
 */
package com.evbetia.player.model.graphics;

import com.google.gson.annotations.Expose;

public class DashStrokeData extends SolidStrokeData {

	@Expose
    public int dash;
	@Expose    
    public int gap;

	@Override
	public String getObjectType() {
		return "SolidColorDash";
	}
	
}
