/*
 * Web media for video, created by WebMedia.createMedia for the video type. It adds a playback
 * volume (default 0.9) and a loop flag (default off), both marked @Expose for Gson. It reports its
 * media type as video, unlike the base class, which reports unknown.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.IVideoFile;
import com.evbetia.player.model.base.MediaType;

public class WebVideo extends WebMedia<WebVideo> implements IVideoFile
{

	@Expose
	private float						soundVolume = 0.9f;
	@Expose
	private boolean					isLoopEnabled = false;


	public WebVideo(String displayName, CharSequence url, String cachePrefix)
	{
		super(displayName, url, cachePrefix);
	}
	public WebVideo(String displayName, CharSequence url, String cachePrefix, String cacheName)
	{
		super(displayName, url, cachePrefix, cacheName);
	}

	@Override
	public float getSoundVolume()
	{
		return soundVolume;
	}

	/**
	 * The value is stored without any range check.
	 */
	public void setSoundVolume(float soundVolume)
	{
		this.soundVolume = soundVolume;
	}

	@Override
	public boolean isLoopEnabled()
	{
		return isLoopEnabled;
	}

	public void setLoopEnabled(boolean isLoopEnabled)
	{
		this.isLoopEnabled = isLoopEnabled;
	}

	// start and end times are not used; both are always zero
	public float getStart()
	{
		return 0f;
	}

	public float getEnd()
	{
		return 0f;
	}

	@Override
	public MediaType getMediaType()
	{
		return MediaType.video;
	}
}
