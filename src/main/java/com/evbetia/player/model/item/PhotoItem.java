/*
 * Media item that reports the photo type and inherits all loading from MediaItem.
 */
package com.evbetia.player.model.item;

public class PhotoItem extends MediaItem<PhotoItem> {
	@Override
	public Type getType() {
		return Type.PHOTO;
	}
}
