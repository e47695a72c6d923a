/*
 * Media playlist items that decide, on first init, how their file is obtained. If no valid local
 * copy exists, a shared HTTP download writes it into the cache; if the cached file passes its
 * signature check, a notify-only handler is used instead. The cache entry name comes from the
 * media key and is used for lookup, download and status reporting. Once the handler reports load
 * complete, the update calls do nothing.
 */
package com.evbetia.player.model.item;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.update.validators.MediaHttpResponseValidator;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public abstract class MediaItem<Model extends PlaylistItem<Model>> extends PlaylistItem<Model> implements IMediaFile {
	String cacheName;
	
	@Expose
	public Long dataSize;

	public void init(int order) {
		if(isInitialized())
			return;
		super.init(order);
		// A handler that was already assigned is kept, so the cache name and handler are only
		// chosen once per item.
		if(getUpdateHandler() != null)
			return;

		// The cache name must be set before getMedia, because getMedia looks up the cache under
		// it; for example, key "clip.mp4" gives "media.clip.mp4".
		cacheName = "media." + getMediaKey();
		File media = getMedia();
		
		// A forced reload treats the local file as absent, so it is downloaded again without
		// checking its signature.
		boolean noMedia = (media == null || forceLoadHandler());
		// only a present local file is checked against its signature
		boolean badSignature = !(noMedia || AppContext.getInstance().getCacheManager().checkFileSignature(cacheName));

		if (noMedia || badSignature) {
			if (badSignature)
				AppContext.logger().trace(this, "media exists, but the signature is incorrect, rejecting: " + getMediaKey()); 
			// A missing or non-positive size only logs a warning; the value is still handed to the
			// response validator as is.
			if(dataSize == null || dataSize <= 0)
				AppContext.logger().warn(this, "media size is not received from the server, the size check is off");
			setUpdateHandler(HttpBinaryUpdateHandler.createSharedHandler((Model)this, AppContext.getInstance().getCreativeUrl(getMediaKey()), cacheName, new MediaHttpResponseValidator(dataSize)));
		} else {
			if(AppContext.logger().isTrace(this))
				AppContext.logger().trace(this, "media exists, using local for " + getMediaKey());
			setUpdateHandler(new NotifyUpdateHandler<Model>((Model)this, cacheName));
		}
	}
	
	/**
	 * Initialises the handler and then starts the update through the parent's runUpdate, which
	 * bypasses this class's load-complete check.
	 */
	public void preload(int order) {
		if(isInitialized())
			return;
		super.preload(order);
		init(order);
		super.runUpdate();
	}

	protected boolean forceLoadHandler() {
		return AppContext.TEST_FORCE_CACHED_RELOAD;
	}

	/**
	 * Nothing is run once the handler reports the file as fully loaded.
	 */
	public void runUpdate() {
		if(isLoadComplete())
			return;
		super.runUpdate();
	}
	public void activateUpdate() {
		if(isLoadComplete())
			return;
		super.activateUpdate();
	}
	public void activateUpdateIfExpired() {
		if(isLoadComplete())
			return;
		super.activateUpdateIfExpired();
	}

	@Override
	public File getMedia() {
		return AppContext.getInstance().getCacheManager().getCachedFileIfExists(cacheName);
	}

	/**
	 * For example, key "clip.mp4" with label "Intro" gives "mp4 (Intro)".
	 */
	public String getDisplayName() {
		return FilenameUtils.getExtension(getMediaKey()) + " (" + super.getDisplayName() + ")";
	}

	@Override
	public void getDownloadStatus(DownloadStatusSnapshot snapshot) {
		snapshot.add(cacheName, getUpdateHandler());
	}
	
}
