/*
 * One playlist of the offline channel: its key and its items in play order.
 */
package com.evbetia.player.offline;

import java.util.List;

class PlaylistChannelItemsVO {
	public PlaylistChannelItemsVO() {
	}

	public String playlistKey;

	public List<PlaylistItemDTO> playlistItems;
}
