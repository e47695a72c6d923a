/*
 * Drives a Yammer group widget. `init` creates the `YammerApi`, the messages URL and a cache name,
 * then installs an `HttpBinaryUpdateHandler` that downloads the JSON into the cache. On success,
 * `YammerUpdatehandler` calls `updateYammer`, which re-parses the cached file only if its
 * modification time changed and passes the result to `updateMediaWidgets`. Failed loads with a
 * non-200 HTTP status lengthen the polling interval to 120 s or 1 hour. The first later load with
 * changed content restores the configured interval.
 */
package com.evbetia.player.model.widget.yammer;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpResultException;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.validators.JsonHttpResponseValidator;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialAudit;
import com.evbetia.player.model.widget.base.SocialMediaGroupWidgetModel;
import com.evbetia.player.util.TimeProvider;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.xml.sax.SAXException;

public class YammerGroupWidgetModel extends SocialMediaGroupWidgetModel<YammerGroupWidgetModel> {
	@Expose
	protected YammerTokenData tokenData;
	@Expose
	protected String type;
		
	YammerApi yammerApi;	
	String cacheName = null;
	CharSequence source;
	/**
	 * True while the polling interval is stretched by `onYammerLoadError`; `updateYammer` clears
	 * it.
	 */
	volatile boolean isUpdateThrottled = false;
	volatile long throttleElapsedTime = 0;
	final int RATE_THROTTLE_DELAY = 120000; //120sec
	/**
	 * Modification time of the cached file at the last check; -1 makes the first check always
	 * count as a change.
	 */
	long contentLastModified = -1;
	
	public YammerGroupWidgetModel() {
		super();
	}

	@Override
	public void init(int order) {
		// Repeat calls are ignored once an update handler exists.
		if (getUpdateHandler() != null) return;
		// The `yammer.enabled` setting defaults to true; when it is false, only an error text is
		// shown and no updater is created.
		if (!appContext.getEnvConf().getBool("yammer.enabled", Boolean.TRUE)) {
			setErrorText("Yammer is not supported in this version, please upgrade player");	
			return;
		}
		yammerApi = new YammerApi(appContext, getRoot().getKey(), tokenData);		
		// `source` must be set before the cache name is built, because `getUrl` returns it.
		source = yammerApi.getMessagesSource(type, getMaxEntries());
		this.cacheName = "yammer." + HttpBinaryUpdateHandler.createCacheName(getUrl().toString());
		
		super.init(order);
		HttpBinaryUpdateHandler<YammerGroupWidgetModel> updater = new HttpBinaryUpdateHandler<YammerGroupWidgetModel>(this, source, this.cacheName, true, new JsonHttpResponseValidator(null)) {
			@Override
			protected boolean onLoadError(Exception e) {
				onYammerLoadError(e);
				return false;
			}
		};
		setUpdateHandler(updater);
		setUpdateInterval(getReloadIntervalMs());			
		updater.setOnLoadSuccessHandler(new YammerUpdatehandler());
		// Failed downloads are not retried; `onYammerLoadError` slows polling instead.
		updater.setRetryDownloadsEnabled(false);
	}
	
	private void onYammerLoadError(Exception e) {		
		// The HTTP error may arrive directly or as the cause of another exception; the cause is
		// checked first.
		if (e instanceof HttpResultException || e.getCause() instanceof HttpResultException) {
			HttpResultException exc = e.getCause() instanceof HttpResultException ? (HttpResultException) e.getCause() : (HttpResultException) e;			
			if (exc.getHttpStatus() != 200 && getReloadIntervalMs() > 0) {
				// Interval worked example. A configured 60 000 ms with a "rate" error becomes 120
				// 000 ms. At 300 000 ms, a rate error leaves `newInterval` at one hour, so polling
				// moves to 3 600 000 ms. At or above the new interval, nothing changes.
				int newInterval = 3600000; //1hr by default 
				if (exc.getErrorData().toLowerCase(Locale.US).contains("rate") 
						|| (exc.getMessage() != null && exc.getMessage().toLowerCase(Locale.US).contains("rate"))) {					
					if (getReloadIntervalMs() < RATE_THROTTLE_DELAY) {
						logDebug("yammer response rate limit, throttling frequency to " + RATE_THROTTLE_DELAY + " (" + exc.getErrorData() + ")");
						newInterval = RATE_THROTTLE_DELAY;
					}
				} else {
					if (getReloadIntervalMs() < 3600000) {
						logDebug("yammer response error, throttling frequency to to 1 hour (" + exc.getErrorData() + ")");
					}
				}
				if (getReloadIntervalMs() < newInterval) {	
					getUpdateHandler().restartUpdateInterval(newInterval);
					isUpdateThrottled = true;
					throttleElapsedTime = TimeProvider.elapsedRealtime();
				}
			}
		}
		
	}
	
	private CharSequence getUrl() {
		return source;
	}
	
	private void updateYammer(boolean contentNotChanged) {
		// Any load whose content changed undoes the throttle and returns to the configured reload
		// interval.
		if (isUpdateThrottled && !contentNotChanged) { //content changed, switch throttler
			getUpdateHandler().restartUpdateInterval(getReloadIntervalMs());
			isUpdateThrottled = false;
			throttleElapsedTime = 0;					
		}
		
		List<ISocialData> result = loadYammer();
		updateMediaWidgets(result);				
	}
		
	private List<ISocialData> loadYammer() {
		// The read lock covers both the modification-time check and the parse, and is released in
		// `finally` even on failure.
		AppContext.getInstance().getCacheManager().lockRead(cacheName);
		try {			
			File yammerMessagesFile = AppContext.getInstance().getCacheManager().getCachedFile(cacheName);
			boolean updated = yammerMessagesFile.lastModified() != contentLastModified;
			contentLastModified = yammerMessagesFile.lastModified();
			// An unchanged file yields null instead of a re-parsed list.
			if (!updated) return null;
			return parseYammer(yammerMessagesFile);						
		} catch (Throwable e) {
			logError("error parsing yammer", e); 
			dispatchFailure("error parsing yammer", e);
		} finally {
			AppContext.getInstance().getCacheManager().unlockRead(cacheName);
		}
		return null; 
	}

	private List<ISocialData> parseYammer(File yammerMessagesFile) throws SAXException, IOException {
		logDebug("parsing yammer from " + getUrl());				 				
		List<YammerMessage> yammerMsgs = yammerApi.parseMessages(yammerMessagesFile, this.maxEntries);				
		// `maxEntries` is capped at 20, and a value of 0 or less means 10. For example, 50 gives
		// 20, and the list is then cut to the smaller of that and the number of parsed messages.
		int itemNumber = maxEntries > 0 ? Math.min(maxEntries, 20) : 10;		
		return SocialAudit.removeUnplayable(yammerMsgs, Math.min(yammerMsgs.size(), itemNumber), getRoot().getSocialAuditType());
	}
		
	private String _genCachePrefix;
	@Override
	protected String getCachePrefix() {
		// Built once from the widget id and the URL-based cache name, so it needs `source` set by
		// `init`.
		if (_genCachePrefix == null) {
			_genCachePrefix = "yammer/" + getWidgetId() + "." + HttpBinaryUpdateHandler.createCacheName(getUrl().toString()) + "/";
		}
		return _genCachePrefix;
	}

	@Override
	protected String getLabelPrefix() {
		return "Yammer";
	}

		
	/**
	 * Sends the updater's success callback to the model's `updateYammer`, passing on whether the
	 * content changed.
	 */
	public static class YammerUpdatehandler implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<YammerGroupWidgetModel> {
		@Override
		public void onLoadSuccess(HttpBinaryUpdateHandler<YammerGroupWidgetModel> handler, boolean contentNotChanged, boolean fallbackToCache) throws UpdateException {
			handler.getModel().updateYammer(contentNotChanged);			
		}		
	}
	
}
