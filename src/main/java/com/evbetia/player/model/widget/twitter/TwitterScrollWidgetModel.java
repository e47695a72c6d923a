package com.evbetia.player.model.widget.twitter;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.service.AbstractHttpService;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpSource;
import com.evbetia.player.model.update.IHttpConnHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.validators.JsonHttpResponseValidator;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.model.widget.base.ContainerWidgetModel;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialAudit;
import com.evbetia.player.model.widget.base.SocialMessageFormat;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextWidgetModel;
import com.evbetia.player.model.widget.base.rollingtext.TextEntryData;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Rolling text of tweets: a search for the query, or the user timeline when the query is empty.
 * The response is cached and reparsed after every successful download.
 */
public class TwitterScrollWidgetModel extends RollingTextWidgetModel<TwitterScrollWidgetModel> {
	@Expose private TwitterData twitterData;

	TwitterApi.TwitterRequest request;
	String cacheName = null;
	private List<TextEntryData> entries;

	public TwitterScrollWidgetModel() {
		twitterData = new TwitterData();
	}

	/**
	 * Setup runs once; later init calls keep the handler, request and cache name.
	 */
	@Override
	public void init(int order) {
		super.init(order);

		if (getUpdateHandler() == null) {
			TwitterTokenData tokenData = twitterData.getTokenData();
			request = createRequest(this, twitterData.query, getMaxEntryCount(), tokenData);
			cacheName = "twitter." + HttpBinaryUpdateHandler.createCacheName(request.getUrl());
			HttpBinaryUpdateHandler<TwitterScrollWidgetModel> updateHandler = new HttpBinaryUpdateHandler<TwitterScrollWidgetModel>(this,
					createSource(appContext, request, tokenData), cacheName, true, new JsonHttpResponseValidator(null));
			setUpdateHandler(updateHandler);
			// reloadInterval is in minutes; 5 gives 300000 ms.
			setUpdateInterval(twitterData.reloadInterval * 60 * 1000);
			updateHandler.setRetryDownloadsEnabled(false);
			updateHandler.setOnLoadSuccessHandler(new TwitterUpdateHandler());
		}
	}

	@Override
	public void setup(RootWidgetModel rootWidget, ContainerWidgetModel<?> parentWidget) {
		super.setup(rootWidget, parentWidget);
		if (twitterData.messageFormat != null) {
			twitterData.messageFormat.setScale(getModelScale());
		}
	}

	/**
	 * A count of zero or less falls back to 10 tweets.
	 */
	private int getMaxEntryCount() {
		return twitterData.maxEntryCount > 0 ? twitterData.maxEntryCount : 10;
	}

	/**
	 * The query may hold template expressions; a query that is empty after evaluation reads the
	 * user timeline instead of searching.
	 */
	static TwitterApi.TwitterRequest createRequest(WidgetModel<?> widget, String query, int maxEntryCount, TwitterTokenData tokenData) {
		TwitterApi api = new TwitterApi();
		TwitterApi.TwitterRequest request = new TwitterApi.TwitterRequest();
		String evaluated = StringUtils.isBlank(query) ? null : widget.evaluateTemplate(query, null, null);
		if (StringUtils.isBlank(evaluated)) {
			api.getUserTimeline(maxEntryCount, request);
		} else {
			api.search(evaluated, maxEntryCount, request);
		}
		request.initToken(tokenData);
		return request;
	}

	static HttpSource createSource(IAppContext appContext, TwitterApi.TwitterRequest request, TwitterTokenData tokenData) {
		return new HttpSource(request.getUrl(), new TwitterRequestInitializer(appContext, request, tokenData));
	}

	/**
	 * Entries are replaced and the content rebuilt only when they differ; a failed parse keeps
	 * the current ones.
	 */
	private void updateTwitter() {
		List<TextEntryData> items = loadTwitter();
		if (items == null) {
			return;
		}
		if (!ObjectUtils.equals(entries, items)) {
			entries = items;
			prepareContent(items, false);
			dispatchUpdate(258);
		} else if (isLogDebug()) {
			logDebug("twitter '" + request.getRequest() + "' not changed");
		}
	}

	/**
	 * The read lock covers the whole parse and is released in finally. Tweets blocked by the
	 * social audit are left out.
	 */
	private List<TextEntryData> loadTwitter() {
		AppContext.getInstance().getCacheManager().lockRead(cacheName);
		try {
			File file = AppContext.getInstance().getCacheManager().getCachedFile(cacheName);
			return parseTwitter(file);
		} catch (Throwable e) {
			logError("error parsing twitter", e);
			dispatchFailure("error parsing twitter", e);
		} finally {
			AppContext.getInstance().getCacheManager().unlockRead(cacheName);
		}
		return null;
	}

	private List<TextEntryData> parseTwitter(File file) throws IOException {
		int maxEntries = getMaxEntryCount();
		List<TwitterEntry> tweets = request.parseResult(file, maxEntries);
		List<ISocialData> playable = SocialAudit.removeUnplayable(tweets, maxEntries, getRoot().getSocialAuditType());
		List<TextEntryData> items = new ArrayList<TextEntryData>(playable.size());
		for (ISocialData social : playable) {
			TwitterEntry tweet = (TwitterEntry) social;
			TextEntryData item = new TextEntryData();
			item.id = tweet.getId();
			item.date = new Date(tweet.getDate());
			item.title = twitterData.formatTwitteTitle(tweet);
			item.text = twitterData.formatTwitterText(tweet);
			items.add(item);
		}
		return items;
	}

	/**
	 * The message format, when it sets anything, styles hashtags, mentions and links in each
	 * tweet's text.
	 */
	@Override
	protected TextFormatData.IContentFormatter getEntryTextFormatter() {
		SocialMessageFormat messageFormat = twitterData.messageFormat;
		return messageFormat != null && !messageFormat.isEmpty() ? messageFormat : null;
	}

	/**
	 * Puts the request's headers from TwitterApi.TwitterRequest on each connection, after the
	 * app's SSL setup for HTTPS.
	 */
	public static class TwitterRequestInitializer implements IHttpConnHandler {
		final IAppContext appContext;
		final TwitterApi.TwitterRequest request;
		final TwitterTokenData tokenData;

		public TwitterRequestInitializer(IAppContext appContext, TwitterApi.TwitterRequest request, TwitterTokenData tokenData) {
			this.appContext = appContext;
			this.request = request;
			this.tokenData = tokenData;
		}

		@Override
		public void initConnection(HttpURLConnection httpConn) throws IOException {
			if (httpConn instanceof HttpsURLConnection) AbstractHttpService.setupSslConnection((HttpsURLConnection) httpConn);
			Map<String, String> headers = new HashMap<String, String>();
			request.getRequestHeaders(appContext, tokenData, headers);
			for (Map.Entry<String, String> header : headers.entrySet()) {
				httpConn.setRequestProperty(header.getKey(), header.getValue());
			}
		}

		@Override
		public boolean onResponse(HttpURLConnection conn) throws IOException {
			return false;
		}
	}

	/**
	 * Reparses the cached file after each successful download, whatever the flags say.
	 */
	public static class TwitterUpdateHandler implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<TwitterScrollWidgetModel> {
		@Override
		public void onLoadSuccess(HttpBinaryUpdateHandler<TwitterScrollWidgetModel> handler, boolean hasData, boolean fallbackToCache) throws UpdateException {
			handler.getModel().updateTwitter();
		}
	}
}
