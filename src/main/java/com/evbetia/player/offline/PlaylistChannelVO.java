/*
 * Top-level object serialized to JSON for the offline screen; it holds the channel's playlists.
 */
package com.evbetia.player.offline;

import java.util.ArrayList;
import java.util.List;

class PlaylistChannelVO {
	public List<PlaylistChannelItemsVO> playlists;
	
	PlaylistChannelVO() {
		playlists = new ArrayList<PlaylistChannelItemsVO>();
	}
}
