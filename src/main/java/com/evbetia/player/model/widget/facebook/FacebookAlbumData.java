/*
 * Album ids, seconds per photo (default 10) and an entry limit (default 25), exposed to Gson.
 */
package com.evbetia.player.model.widget.facebook;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class FacebookAlbumData {

	@Expose
	public List<String> albumIds = new ArrayList<String>();
	
	@Expose
	public int itemDuration = 10;
			
	@Expose
	public int limit = 25;
}
