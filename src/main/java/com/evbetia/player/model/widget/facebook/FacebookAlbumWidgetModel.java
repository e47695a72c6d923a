/*
 * Shows photos from Facebook albums in two stages. An HttpBinaryUpdateHandler downloads the JSON
 * album photo-URL query into a cache file, and on success FbAlbumUpdatehandler calls
 * updateAlbumUrls. That method parses the file and gives the URLs to a WebMediaCollection, which
 * downloads and shows the photos. Update activation, retries, access marking, loading state and
 * termination are forwarded to both the widget's own handler and the collection. The collection
 * exists only when init found album ids, so the forwarding methods check it for null.
 */
package com.evbetia.player.model.widget.facebook;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.validators.JsonHttpResponseValidator;
import com.evbetia.player.model.widget.base.WebMedia;
import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.base.WidgetModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

public class FacebookAlbumWidgetModel extends WidgetModel<FacebookAlbumWidgetModel> {

	/**
	 * Two minutes in milliseconds.
	 */
	static final int UPDATE_INTERVAL = 120000; 		
		
	long lastUpdateTime = 0;
	
	WebMediaCollection media;
	
	String cacheName;
	
	@Expose
	protected FacebookTokenData	tokenData;
	
	@Expose
	protected FacebookAlbumData albumData;
	
	
	@Override
	public void init(int order) {
		super.init(order);
		
		// Skipped when there are no album ids or a handler already exists, so a repeated init does
		// not rebuild the collection.
		if (!albumData.albumIds.isEmpty() && getUpdateHandler() == null) {
			// Named by a digest of the album ids, so the same ids in the same order reuse the same
			// cache file.
			cacheName = "fb/albumUrls." + generateCacheName();
			
			// Item duration is in seconds and converted to milliseconds, e.g. 10 becomes 10000.
			media = new WebMediaCollection("Facebook Photo", "fb/photo.", getOrder(), getMediaItemDuraiton() * 1000) {
				@Override
				protected WebMedia<?> createMediaItem(CharSequence url) {
					WebMedia<?> mediaItem = (WebMedia) super.createMediaItem(url);
					// Each photo item takes over the widget's keepAspectRatio setting.
					mediaItem.keepAspectRatio = FacebookAlbumWidgetModel.this.keepAspectRatio;
					return mediaItem;
				}
			};
			
			media.setSatisfyLoadCompleteCount(2);
			
			HttpBinaryUpdateHandler uh = new HttpBinaryUpdateHandler<FacebookAlbumWidgetModel>(this, getUrl(), cacheName, true, new JsonHttpResponseValidator(null));
			
			setUpdateHandler(uh);
			setUpdateInterval(getReloadIntervalMs());

			uh.setOnLoadSuccessHandler(new FbAlbumUpdatehandler());
			uh.setRetryDownloadsEnabled(false);

			// Applied after the 60000 ms from getReloadIntervalMs, so the interval ends at 120000
			// ms.
			setUpdateInterval(UPDATE_INTERVAL);
		}
	}
	
	/**
	 * Latched: once true it stays true until a successful retry clears it.
	 */
	private volatile boolean isLoadingChildrenFinished = false;
	
	private void updateAlbumUrls() {

		// On a parse failure this is null, and it is passed on as is.
		List<CharSequence> urls = loadAlbumUrls();
		media.setUrls(urls);
		media.activateUpdate();
	}
	
	@Override
	public void activateUpdate() {
		if (media != null) media.activateUpdate();
		super.activateUpdate();
	}
	
	@Override
	public void activateUpdateIfExpired() {
		if (media != null) media.activateUpdateIfExpired();
		super.activateUpdateIfExpired();
	}
	
	@Override
	public void deactivateUpdate() {
		if (media != null) media.deactivateUpdate();
		super.deactivateUpdate();
	}
	
	private List<CharSequence> loadAlbumUrls() {
		List<CharSequence> photoUrls = null;
		AppContext appContext = AppContext.getInstance();
		// The read lock on the cached URL list is held while the file is parsed and is released in
		// finally.
		appContext.getCacheManager().lockRead(cacheName);
		
		try {
			File file = AppContext.getInstance().getCacheManager().getCachedFile(cacheName);
			photoUrls = parseUrls(file);
		} catch (Throwable e) {
			String errorText = "Facebook album error";
			logError(errorText, e);
			dispatchFailure(errorText, e);
		} finally {
			appContext.getCacheManager().unlockRead(cacheName);
		}
		return photoUrls;
	}
	
	private List<CharSequence> parseUrls(File file) throws FileNotFoundException {
		// albumData.limit caps how many URLs are taken from the file.
		return FacebookGraph.parseAlbumPhotoResults(file, albumData.limit);
	}


	private String getUrl() {
		return FacebookGraph.getAlbumPhotoUrlsQueryUrl(appContext, tokenData, albumData.albumIds, albumData.limit);
	}
	
	public String generateCacheName() {
		try {
			// Hashes the bytes of every id in order and returns the digest as hex.
			MessageDigest digest = MessageDigest.getInstance("MD5");
			for (String id : albumData.albumIds) {
				digest.update(id.getBytes(Charset.defaultCharset()));
			}
			return new String(Hex.encodeHex(digest.digest()));
		} catch (Exception e) {
			// Fallback: concatenates the ids and derives a name from that string.
			AppContext.logger().warn(this, "error processing digest of album ids", e);
			StringBuilder builder = new StringBuilder();
			for (String id : albumData.albumIds) {
				builder.append(id);
			}
			return HttpBinaryUpdateHandler.createCacheName(builder.toString());
		}
		
	}
	
	@Override
	public boolean isLoadingElementsFinished() {
		if (!isLoadingChildrenFinished) {
			// Becomes true only when the widget's own download is finished and the media
			// collection exists and is finished too.
			isLoadingChildrenFinished = (super.isLoadingElementsFinished() && media != null && media.isLoadingElementsFinished());
		}
		return isLoadingChildrenFinished;
	}

	@Override
	public void resetFailedDownloads() {
		if (media != null) media.resetFailedDownloads();
	}
	
	@Override
	public boolean retryFailedDownloads() {
		
		boolean result = super.retryFailedDownloads();
		
		// the media collection is only retried when the main retry did not succeed
		if (!result) {
			if (media != null)
				result = media.retryFailedDownloads();
			else
				result = true;
		}
		
		// A retry that returned true clears the latch, so the loading state is worked out again.
		isLoadingChildrenFinished = isLoadingChildrenFinished && !result;
		
		return result;
	}
	

	@Override
	public boolean isCompletelyLoaded() {
		return super.isCompletelyLoaded() && media != null && media.isCompletelyLoaded();
	}
	
	
	@Override
	public void getLoadingElements(List<ModelLoadInfo> modelInfoList) {
		// Reports the photo downloads once the URL list loaded without error; until then it
		// reports the widget's own loading element.
		if (super.isLoadingElementsFinished() && media != null && !super.hasError()) {
			media.getLoadingElements(modelInfoList);
		} else {
			super.getLoadingElements(modelInfoList);
		}
	}
	
	public WebMediaCollection getMedia() {
		return media;
	}
	
	public int getMediaItemDuraiton() {
		return albumData.itemDuration;
	}
	
	@Override
	public void markAccessed() {
		super.markAccessed();
		// Refreshes the access time of the cached URL list as well as of the photos.
		if (cacheName != null) {
			AppContext.getInstance().getCacheManager().setAccessTimestamp(cacheName);
		}
		if (media != null) media.markAccessed();
	}
	
	@Override
	public synchronized void terminate() {
		// The widget stops first, then the media collection.
		super.terminate();
		if (media != null) media.terminate();
	}
	
	private int getReloadIntervalMs() {
		return 1 * 60 * 1000;
	}
	
	static public class FbAlbumUpdatehandler implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<FacebookAlbumWidgetModel> {
		@Override
		public void onLoadSuccess(HttpBinaryUpdateHandler<FacebookAlbumWidgetModel> handler, boolean hasData, boolean fallbackToCache) throws UpdateException {
			FacebookAlbumWidgetModel model = handler.getModel();
			model.updateAlbumUrls();
		}
	}

	@Override
	public String getDisplayName() {
		return "Facebook Album";
	}
	
	
}
