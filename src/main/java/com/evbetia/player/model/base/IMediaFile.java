/*
 * Exposes the local file that holds a piece of media.
 */
package com.evbetia.player.model.base;

import java.io.File;

public interface IMediaFile {
	
	public File getMedia();
}
