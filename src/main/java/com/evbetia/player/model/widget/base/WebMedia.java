/*
 * Describes one piece of web media, either downloaded from a URL or read back from a local cache
 * file, and builds the right subclass for a given media type. The constructor fixes the cache file
 * name. init() then picks an update handler: a shared HTTP download if no cached file exists yet,
 * otherwise a notify-only handler over the existing file. Once the item reports its load as
 * complete, the update hooks do nothing, so a finished download is not run again.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class WebMedia<Model extends WidgetModel<Model>> extends WidgetModel<Model> implements IMediaFile, IWebMedia
{
	public static WebMedia<?> createMedia(String displayLabel, CharSequence url, MediaType mediaType, String cachePrefix)
	{
		return createMedia(displayLabel, url, mediaType, cachePrefix, null);
	}
	public static WebMedia<?> createMedia(String displayLabel, CharSequence url, MediaType mediaType, String cachePrefix, String cacheName)
	{
		// MediaType.safe runs before the switch, so a video gets a WebVideo, an image gets a
		// WebImage, and any other type becomes WebData.
		switch (MediaType.safe(mediaType))
		{
		case video:
			return new WebVideo(displayLabel, url, cachePrefix, cacheName);
		case image:
			return new WebImage(displayLabel, url, cachePrefix, cacheName);
		default:
			return new WebData(displayLabel, url, cachePrefix, cacheName);
		}
	}
	
	
	protected CharSequence	source;
	protected String			url;
	protected String			displayLabel;
	protected String			cachePrefix;
	protected String			cacheName;

	protected WebMedia()
	{
	}
	public WebMedia(String displayLabel, CharSequence url, String cachePrefix)
	{
		this(displayLabel, url, cachePrefix, null);
	}
	public WebMedia(String displayLabel, CharSequence source, String cachePrefix, String cacheName)
	{
		// source must not be null, because the next line calls toString on it; the original
		// CharSequence is kept to hand to the download handler.
		this.source = source;
		this.url = source.toString();
		this.displayLabel = displayLabel;
		this.cachePrefix = cachePrefix;
		// The cache name always starts with cachePrefix; when no cacheName is given, the suffix is
		// derived from the URL.
		if (cacheName == null)
			this.cacheName = cachePrefix + HttpBinaryUpdateHandler.createCacheName(url);
		else
			this.cacheName = cachePrefix + cacheName;

		String urlNoQuery = this.url;
		int queryIndex = urlNoQuery.indexOf('?');
		// The query is cut only when '?' appears after the first character, so "a/clip.mp4?x=1" is
		// checked as "a/clip.mp4".
		if (queryIndex > 0)
			urlNoQuery = urlNoQuery.substring(0, queryIndex);
		String ext = FilenameUtils.getExtension(urlNoQuery);
		// Only extensions of 2 to 4 characters are added. "clip.mp4" adds ".mp4" and "photo.jpeg"
		// adds ".jpeg", while a 1-character or 5-character extension adds nothing.
		if (ext.length() < 5 && ext.length() > 1)
		{
			this.cacheName += "." + ext;
		}
	}
	@Override
	public void init(int priority)
	{
		// Repeat calls are ignored, and a handler already set by someone else is kept.
		if (!isInitialized())
		{
			super.init(priority);
			if (getUpdateHandler() == null)
			{
				// Having no cached file means a download is needed; an existing file is reused and
				// only listeners are notified.
				if (getMedia() == null)
				{
					setUpdateHandler(HttpBinaryUpdateHandler.createSharedHandler((Model)WebMedia.this, source, cacheName));
				}
				else
				{
					setUpdateHandler(new NotifyUpdateHandler<Model>((Model)this, this.cacheName));
					if (AppContext.logger().isTrace(this))
						AppContext.logger().trace(WebMedia.this, "media exists, using local for "+url);
				}
			}
		}
	}

	@Override
	public void runUpdate()
	{
		// Once loading is complete, none of the three update entry points forwards to the
		// superclass.
		if (!isLoadComplete())
			super.runUpdate();
	}

	@Override
	public void activateUpdate()
	{
		if (!isLoadComplete())
			super.activateUpdate();
	}

	@Override
	public void activateUpdateIfExpired()
	{
		if (!isLoadComplete())
			super.activateUpdateIfExpired();
	}

	public String getCacheName()
	{
		return cacheName;
	}

	@Override
	public File getMedia()
	{
		// Goes through getCacheName() rather than the field, so a subclass that overrides the name
		// also changes the file lookup. The cache manager returns the file only if it already
		// exists.
		String cacheName = getCacheName();
		if (cacheName != null)
		{
			return AppContext.getInstance().getCacheManager().getCachedFileIfExists(cacheName);
		}
		return null;
	}

	@Override
	public String getDisplayName()
	{
		return displayLabel;
	}

	public String getDisplayLabel()
	{
		return displayLabel;
	}
	
	@Override
	public String getUrl()
	{
		return url;
	}

	public String getCachePrefix()
	{
		return cachePrefix;
	}

	/**
	 * The item's identity is its full cache name, prefix and extension included.
	 */
	public String getId()
	{
		return getCacheName();
	}

	@Override
	public List<String> getCacheNames()
	{
		return Collections.singletonList(cacheName);
	}

	@Override
	public MediaType getMediaType()
	{
		// The base type reports unknown; WebVideo reports video.
		return MediaType.unknown;
	}

	protected void performUpdate()
	{
	}

	/**
	 * Fallback type that createMedia uses for media that are neither video nor image.
	 */
	public static class WebData extends WebMedia<WebData>
	{
		public WebData(String displayLabel, CharSequence url, String cachePrefix)
		{
			super(displayLabel, url, cachePrefix);
		}
		public WebData(String displayLabel, CharSequence url, String cachePrefix, String cacheName)
		{
			super(displayLabel, url, cachePrefix, cacheName);
		}
	}
}
