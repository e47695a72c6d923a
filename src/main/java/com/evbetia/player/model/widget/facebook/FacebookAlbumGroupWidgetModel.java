/*
 * Loads photos from Facebook albums and passes them to the social media group base class for
 * display. init builds the Graph query URL and, after super.init, installs a FacebookUpdateHandler
 * with a JSON response validator. On each successful download the handler passes the response body
 * to updateMedia, which parses it with parsePhotos and hands the list to updateMediaWidgets.
 * Parsing holds the cache manager's read lock on cacheName and applies the maxEntries and maxDays
 * limits.
 */
package com.evbetia.player.model.widget.facebook;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.validators.JsonHttpResponseValidator;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialMediaGroupWidgetModel;
import com.evbetia.player.util.TimeProvider;

import java.io.StringReader;
import java.util.List;

public class FacebookAlbumGroupWidgetModel extends SocialMediaGroupWidgetModel<FacebookAlbumGroupWidgetModel> {


	@Expose
	protected FacebookTokenData	tokenData;
	
	@Expose
	protected FacebookAlbumData albumData;
	
	String url;
	String cacheName;
	long lastUpdateTime = 0;

	@Override
	public void init(int order) {
		if(isInitialized()) return;
		
		// url must be set before the cache prefix is built, because getCachePrefix derives its
		// name from it.
		url = FacebookGraph.getAlbumPhotoMediaQueryUrl(appContext, tokenData, albumData.albumIds, maxEntries);
		super.init(order);
		if (isValid()) {
			// The handler is created only once, and only when a query URL could be built.
			if (getUpdateHandler() == null && url != null) {
				cacheName = getCachePrefix() + "photolist.json";
				setUpdateHandler(new FacebookUpdateHandler(this, url, cacheName));
				setUpdateInterval(getReloadIntervalMs());
			}
		} else {
			appContext.getLogger().error(this, "no valid facebook data");
			
		}
	}
	
	private String _genCachePrefix;
	
	/**
	 * Computed once from the widget id and the URL at first use; later URL changes do not alter
	 * it.
	 */
	@Override protected String getCachePrefix() {
		if(_genCachePrefix == null) {
			_genCachePrefix = "facebook/"
							+ getWidgetId() 
							+ "."
							+ HttpBinaryUpdateHandler.createCacheName(getUrl())
							+ "/";
		}
		
		return _genCachePrefix;
	}

	private void updateMedia(String content) {
		List<ISocialData> photos;

		// Responses that arrive after termination are ignored.
		if (isTerminated()) return;
		photos = parsePhotos(content);
		
		updateMediaWidgets(photos);
		
	}
	
	private List<ISocialData> parsePhotos(String content) {
		List<ISocialData> photoUrls = null;
		AppContext appContext = AppContext.getInstance();
		appContext.getCacheManager().lockRead(cacheName);
		String errorMsg = "error parsing Facebook result";
		try {
			// Cutoff is now minus maxDays in milliseconds; the 1000L makes the last multiplication
			// long, e.g. 30 days is 2,592,000,000 ms, beyond int range. A maxDays of 0 or less
			// passes 0L.
			Long currentTime = maxDays > 0 ? TimeProvider.currentTimeMillis() - maxDays * 24 * 60 * 60 * 1000L : 0L;
			photoUrls = FacebookGraph.parseAlbumPhotoMediaResults(new StringReader(content), maxEntries, currentTime);
		} catch (Throwable e) {
			logError(errorMsg, e);
			dispatchFailure(errorMsg, e);
		} finally {
			appContext.getCacheManager().unlockRead(cacheName);
		}
		return photoUrls;
	}
	
	static class FacebookUpdateHandler extends HttpUpdateHandler<FacebookAlbumGroupWidgetModel> {

		public FacebookUpdateHandler(FacebookAlbumGroupWidgetModel model,
				String url, String cacheName) {
			super(model, url, cacheName);
			setResponseValidator(new JsonHttpResponseValidator(null));
		}

		@Override
		protected void onLoadSuccess(String result) throws UpdateException {
			getModel().updateMedia(result);
		}
		
	}
	
	private String getUrl() {
		return url;
	}

	@Override
	protected String getLabelPrefix() {
		return "Facebook";
	}
	
	
	public boolean isValid() {
		return true;
	} 

}
