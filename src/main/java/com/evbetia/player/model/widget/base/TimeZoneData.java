/*
 * Gson-exposed time zone record: a name plus two parallel-named lists of Long values.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;

import java.util.List;

public class TimeZoneData extends ModelData  {
	
	@Expose
	public String name;
	
	@Expose
	public List<Long> offsets;
	
	@Expose
	public List<Long> untils;

}
