/*
 * Base for widgets that show one media file named by mediaKey. On first init it sets the cache
 * name and chooses an update handler: an error handler for a blank or too-short key, a shared HTTP
 * download of the creative URL checked against dataSize, or a plain notify handler when the file
 * is already cached. The update calls are then skipped once loading is complete, and getMedia
 * reads the file from the application cache by that cache name.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.update.UpdateHandlerBase;
import com.evbetia.player.model.update.validators.MediaHttpResponseValidator;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public abstract class MediaWidgetModel<Model extends MediaWidgetModel<Model>> 
	extends WidgetModel<Model>
	implements IMediaFile
{
	/**
	 * Set to "media." plus the key during init; getMedia looks up the cache by it, so it returns
	 * the cache lookup for a null name before init.
	 */
	String cacheName;
	
	@Expose
	public int dataSize;

	@Expose
	public String mediaType;

	@Expose
	public String mediaKey;
	
	@Expose
	public String horizontalAlign;
	
	@Expose
	public String verticalAlign;

	public String getMediaKey()
	{
		return mediaKey;
	}

	@Override
	public void init(int order)
	{
		// Running only once per model keeps a handler set earlier, or by a subclass, from being
		// replaced.
		if (!isInitialized())
		{
			super.init(order);
			if (getUpdateHandler() == null)
			{
				cacheName = "media." + getMediaKey();
				initUpdateHandler();
			}
		}
	}

	protected void initUpdateHandler()
	{
		// A download handler is built only when the file is not yet cached or a subclass forces
		// it; otherwise a notify handler for the cache entry is used.
		if (getMedia() == null || forceLoadHandler())
		{
			IUpdateHandler updateHandler = null;
			String key = getMediaKey();
			// A key of three characters or fewer is rejected as well as a blank one.
			if (StringUtils.isBlank(key) || key.length() <= 3)
			{
				// Reporting isCompletelyLoaded as false keeps a model with a bad key from counting
				// as loaded; the error text tells a deleted media item (blank key) from a
				// malformed one.
				UpdateHandlerBase errorHandler = new NotifyUpdateHandler<Model>((Model)this)
				{
					@Override
					public boolean isCompletelyLoaded()
					{
						return false;
					}
				};
				
				if (StringUtils.isBlank(key))
					errorHandler.setErrorText("Media deleted");
				else
					errorHandler.setErrorText("Media bad key");					
				
				logError(getDisplayName(), new Exception("Invalid media key"));
				updateHandler = errorHandler;
			}
			else
			{
				// The validator is given the expected size from dataSize.
				updateHandler = HttpBinaryUpdateHandler.createSharedHandler(this,
						AppContext.getInstance().getCreativeUrl(key),
						cacheName, new MediaHttpResponseValidator(Long.valueOf(dataSize)));
			}
			setUpdateHandler(updateHandler);
		}
		else
		{
			setUpdateHandler(new NotifyUpdateHandler<Model>((Model)this, cacheName));
		}
	}

	@Override
	public void runUpdate()
	{
		// Each update entry point does nothing once loading is complete, so a finished media file
		// is not fetched again.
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

	@Override
	public File getMedia()
	{
		return AppContext.getInstance().getCacheManager().getCachedFileIfExists(cacheName);
	}

	@Override
	public int getDataSize()
	{
		return dataSize;
	}

	@Override
	public String getDisplayName()
	{
		// The key's file extension is used as the name, e.g. "clip.mp4" gives "mp4".
		String shortName = getMediaKey() != null ? FilenameUtils.getExtension(getMediaKey()) : "";
		if (StringUtils.isBlank(shortName))
		{
			// Without an extension the class name is used minus "WidgetModel" and lower-cased,
			// e.g. a class named ImageWidgetModel gives "image".
			shortName = getClass().getSimpleName().replace("WidgetModel", "").toLowerCase();
		}

		return shortName;
	}

	public String getHorizontalAlign()
	{
		return horizontalAlign;
	}

	public String getVerticalAlign()
	{
		return verticalAlign;
	}

	@Override
	public void getDownloadStatus(DownloadStatusSnapshot statusSnapshot)
	{
		statusSnapshot.add(mediaKey, getUpdateHandler());
	}

	/**
	 * Subclasses return true to get a download handler even when the file is already cached.
	 */
	protected boolean forceLoadHandler()
	{
		return false;
	}

	protected void performUpdate()
	{}
}
