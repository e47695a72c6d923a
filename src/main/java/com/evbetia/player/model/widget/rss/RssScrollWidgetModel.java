/*
 * Keeps a rolling-text widget's entries in step with an RSS feed. init creates a single HTTP
 * update handler that downloads the feed into a named cache entry on each reload interval. After
 * each successful load, RssUpdatehandler calls updateRss, which parses the cached file under a
 * read lock. It turns up to maxEntries items into TextEntryData through rssFormat and replaces the
 * entries only when the new list differs.
 */
package com.evbetia.player.model.widget.rss;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextWidgetModel;
import com.evbetia.player.model.widget.base.rollingtext.TextEntryData;
import com.evbetia.player.util.CollectionsUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.xml.sax.SAXException;

public class RssScrollWidgetModel extends RollingTextWidgetModel<RssScrollWidgetModel> {
	@Expose private List<TextEntryData> textEntries;
	@Expose private RssFormatData rssFormat;

	String url;
	String cacheName = null;
	RssDateParser dateParser;

	public RssScrollWidgetModel() {
		rssFormat = new RssFormatData();
		textEntries = CollectionsUtil.newArrayList();
		dateParser = new RssDateParser();
	}

	public synchronized List<TextEntryData> getEntries() {
		return textEntries;
	}

	private boolean setEntries(List<TextEntryData> items) {
		// The comparison is null-safe; an unchanged list leaves content untouched, and the false
		// result makes updateRss log instead of dispatching.
		if (!ObjectUtils.equals(getEntries(), items)) {
			textEntries = items;
			prepareContent(items, true);
			return true;
		}
		return false;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void init(int order) {
		super.init(order);

		// The existing-handler check stops repeated init calls from creating a second downloader;
		// the URL is template-evaluated first so the cache name matches the URL actually fetched.
		if (getUpdateHandler() == null) {
			url = rssFormat.url;
			CharSequence formatted = evaluateTemplate(url, null, null);
			url = formatted.toString();

			cacheName = "rss." + HttpBinaryUpdateHandler.createCacheName(url);
			HttpBinaryUpdateHandler updateHandler = new HttpBinaryUpdateHandler(this, url, cacheName, true, null);
			setUpdateHandler(updateHandler);
			setUpdateInterval(getReloadIntervalMs());
			updateHandler.setRetryDownloadsEnabled(false);
			updateHandler.setOnLoadSuccessHandler(new RssUpdatehandler());
		}
	}

	/**
	 * reloadInterval is in minutes: 5 gives 5 * 60 * 1000 = 300000 ms.
	 */
	private int getReloadIntervalMs() {
		return rssFormat.reloadInterval * 60 * 1000;
	}

	private void updateRss() {
		List<TextEntryData> items = loadRss();
		// null means parsing failed and loadRss has already reported it, so the current entries
		// stay.
		if (items == null) {
			return;
		}
		if (setEntries(items)) {
			dispatchUpdate(258);
		} else if (isLogDebug()) {
			logDebug("rss '" + url + "' not changed");
		}
	}

	private List<TextEntryData> loadRss() {
		List<TextEntryData> result = null;

		// The read lock is held for the whole parse; any Throwable is logged and dispatched as a
		// failure, leaving result null.
		AppContext.getInstance().getCacheManager().lockRead(cacheName);
		try {
			File file = AppContext.getInstance().getCacheManager().getCachedFile(cacheName);
			result = parseRss(file);
		} catch (Throwable e) {
			logError("error parsing rss", e);
			dispatchFailure("error parsing rss", e);
		} finally {
			AppContext.getInstance().getCacheManager().unlockRead(cacheName);
		}

		return result;
	}

	private List<TextEntryData> parseRss(File file) throws SAXException, IOException {
		List<TextEntryData> items = new ArrayList<TextEntryData>();
		InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
		try {
			logDebug("parsing rss from " + rssFormat.url);

			// A non-positive maxEntryCount falls back to 10; the same limit stops the parser early
			// and caps the loop.
			int maxEntries = rssFormat.maxEntryCount > 0 ? rssFormat.maxEntryCount : 10;
			RssFeed rssFeed = RssReader.read(inputStream, maxEntries, dateParser);

			List<RssItem> rssItems = rssFeed.getRssItems();
			int count = Math.min(rssFeed.getRssItems().size(), maxEntries);

			for (int i = 0; i < count; ++i) {
				RssItem rssItem = rssItems.get(i);
				TextEntryData item = new TextEntryData();
				item.id = rssItem.getId();
				item.date = rssItem.getPubDate();
				item.title = rssFormat.formatRssTitle(rssItem);
				item.text = rssFormat.formatRssText(rssItem);
				items.add(item);
			}

			if (isLogDebug()) {
				logDebug("done parsing rss from " + rssFormat.url);
			}
		} finally {
			inputStream.close();
		}
		return items;
	}

	public static class RssUpdatehandler implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<RssScrollWidgetModel> {
		/**
		 * hasData and fallbackToCache are not consulted; every successful load re-parses whatever
		 * the cache holds.
		 */
		@Override
		public void onLoadSuccess(HttpBinaryUpdateHandler<RssScrollWidgetModel> updateHandler, boolean hasData, boolean fallbackToCache) throws UpdateException {
			// parse the downloaded feed
			updateHandler.getModel().updateRss();
		}
	}
}
