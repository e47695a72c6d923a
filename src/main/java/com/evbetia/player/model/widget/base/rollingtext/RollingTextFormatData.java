/*
 * Rolling text list format extended with a speed and an animation type, both read by Gson.
 */
package com.evbetia.player.model.widget.base.rollingtext;

import com.google.gson.annotations.Expose;

public class RollingTextFormatData extends TextListFormatData
{

	@Expose public int speed;
	@Expose public String animationType;
	
}
