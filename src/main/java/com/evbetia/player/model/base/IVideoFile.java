/*
 * Adds a sound volume and a loop flag to a media file.
 */
package com.evbetia.player.model.base;

public interface IVideoFile extends IMediaFile {

	float getSoundVolume();
	
	public abstract boolean isLoopEnabled();
}
