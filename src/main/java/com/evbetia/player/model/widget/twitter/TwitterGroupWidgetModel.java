/*
 * Shows tweets as a slideshow of media widgets, refreshed on the widget's reload interval. init
 * builds the Twitter request once, names the cache after its url and installs an
 * HttpBinaryUpdateHandler that downloads JSON with retries off. After each successful load,
 * TwitterGroupUpdateHandler calls updateTwitter, which reads the cached file, drops tweets the
 * social audit rejects and hands the rest to updateMediaWidgets. The request and cache name set in
 * init are shared by every later parse and by getCachePrefix.
 */
package com.evbetia.player.model.widget.twitter;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.validators.JsonHttpResponseValidator;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialAudit;
import com.evbetia.player.model.widget.base.SocialMediaGroupWidgetModel;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Slideshow of tweets: a search for the query, or the user timeline when the query is empty.
 */
public class TwitterGroupWidgetModel extends SocialMediaGroupWidgetModel<TwitterGroupWidgetModel> {
	@Expose
	protected String query;
	@Expose
	protected TwitterTokenData tokenData;

	TwitterApi.TwitterRequest request;
	String cacheName = null;

	@Override
	public void init(int order) {
		// An existing handler means init already ran, so the first request, cache name and updater
		// are kept.
		if (getUpdateHandler() != null) return;
		// The request must exist before super.init, since getCachePrefix is built from its url.
		request = TwitterScrollWidgetModel.createRequest(this, query, getMaxEntryCount(), tokenData);
		// The cache name is derived from the request url, so widgets with the same query and token
		// share one cached download.
		cacheName = "twitterGroup." + HttpBinaryUpdateHandler.createCacheName(request.getUrl());

		super.init(order);
		HttpBinaryUpdateHandler<TwitterGroupWidgetModel> updater = new HttpBinaryUpdateHandler<TwitterGroupWidgetModel>(this,
				TwitterScrollWidgetModel.createSource(appContext, request, tokenData), cacheName, true, new JsonHttpResponseValidator(null));
		setUpdateHandler(updater);
		setUpdateInterval(getReloadIntervalMs());
		// Failed downloads are not retried here; the next attempt comes with the update interval.
		updater.setRetryDownloadsEnabled(false);
		updater.setOnLoadSuccessHandler(new TwitterGroupUpdateHandler());
	}

	/**
	 * A count of zero or less falls back to 10 tweets.
	 */
	private int getMaxEntryCount() {
		return getMaxEntries() > 0 ? getMaxEntries() : 10;
	}

	private void updateTwitter() {
		updateMediaWidgets(loadTwitter());
	}

	/**
	 * Reads the cached response under the cache manager's read lock. Returns null when parsing
	 * failed, which keeps the current slides.
	 */
	private List<ISocialData> loadTwitter() {
		AppContext.getInstance().getCacheManager().lockRead(cacheName);
		try {
			File file = AppContext.getInstance().getCacheManager().getCachedFile(cacheName);
			return parseTwitter(file);
		} catch (Throwable e) {
			logError("error parsing twitter", e);
			dispatchFailure("error parsing twitter", e);
		} finally {
			// Runs even when parsing throws, so the read lock is never left held.
			AppContext.getInstance().getCacheManager().unlockRead(cacheName);
		}
		return null;
	}

	private List<ISocialData> parseTwitter(File file) throws IOException {
		logDebug("parsing twitter from " + request.getRequest());
		int maxEntries = getMaxEntryCount();
		List<TwitterEntry> tweets = request.parseResult(file, maxEntries);
		// The audit may drop tweets and also receives maxEntries, so no more than that many
		// remain.
		return SocialAudit.removeUnplayable(tweets, maxEntries, getRoot().getSocialAuditType());
	}

	private String _genCachePrefix;
	@Override
	protected String getCachePrefix() {
		// Built once from the widget id and the request url, and reused on later calls.
		if (_genCachePrefix == null) {
			_genCachePrefix = "twitter/" + getWidgetId() + "." + HttpBinaryUpdateHandler.createCacheName(request.getUrl()) + "/";
		}
		return _genCachePrefix;
	}

	@Override
	protected String getLabelPrefix() {
		return "Twitter";
	}

	public static class TwitterGroupUpdateHandler implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<TwitterGroupWidgetModel> {
		@Override
		public void onLoadSuccess(HttpBinaryUpdateHandler<TwitterGroupWidgetModel> handler, boolean hasData, boolean fallbackToCache) throws UpdateException {
			// Reparses the whole cached file after every successful load, including one that falls
			// back to the cache.
			handler.getModel().updateTwitter();
		}
	}
}
