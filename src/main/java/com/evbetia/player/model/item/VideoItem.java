/*
 * Video media item that reads its sound volume from the soundVolume creative property as a
 * fraction of the given percent, parsing it once and caching the result.
 */
package com.evbetia.player.model.item;

public class VideoItem extends MediaItem<VideoItem> {
	/**
	 * Float.MIN_VALUE marks a volume not yet read.
	 */
	float volume = Float.MIN_VALUE;
	
	@Override
	public Type getType() {
		return Type.MOVIE;
	}

	public float getSoundVolume() {
		if(volume == Float.MIN_VALUE) {
			String volumeS = getCreativeProperty("soundVolume");
			if(volumeS != null) {
				try {
					// For example, "75" gives 0.75; a missing or unparseable value gives -1.
					volume = Float.parseFloat(volumeS) / 100;
				} catch (Exception ex) {
					logDebug("invalid video sound volume " + volumeS);
					volume = -1;
				}
			}
			else {
				volume = -1;
			}
		}
		return volume;
	}
}
