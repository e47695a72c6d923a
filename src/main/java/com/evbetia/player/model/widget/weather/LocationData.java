package com.evbetia.player.model.widget.weather;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;

/**
 * The place a weather widget shows, filled by Gson: the weather service's id of the place, or its
 * name (e.g. "London, GB") when there is no id.
 */
public class LocationData extends ModelData {
	@Expose
	public String id;
	@Expose
	public String name;

	/**
	 * Widgets with the same id share one download.
	 */
	public String getId() {
		return id != null ? id : name;
	}

	/**
	 * What the weather service is asked for.
	 */
	public String getQuery() {
		return getId();
	}
}
