/*
 * Downloads binary content for model elements into the content cache, and lets elements with the
 * same URL and cache name share one download. createSharedHandler scans a weak registry of
 * handlers, wraps a usable match in a SharedUpdateHandlerDelegate, and otherwise registers a new
 * handler. performUpdate is guarded by isInUpdate; it decides whether a reload is due, then either
 * uses a valid cache entry or downloads through HttpUpdateHandlerLoader. On success it runs the
 * media preprocessor, notifies the listener or dispatches an update, and marks the load complete.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.validators.IHttpResponseValidator;
import com.evbetia.player.util.TimeProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Downloads binary content by URL into the cache.
 * 
 * Handlers are shared per URL and cache name (see <code>createSharedHandler</code>),
 * so the cached content is common to all model elements using the same URL
 * and must not be modified for a particular model element.
 */
public class HttpBinaryUpdateHandler<Model extends ModelElement<?>> extends UpdateHandlerBase<Model> {
	/**
	 * Weak keys let a handler that nothing else holds be collected, and every access synchronizes
	 * on this map. Values are matched with url.equals, so a String URL never matches an HttpSource
	 * value with the same text, nor the reverse.
	 */
	private static WeakHashMap<HttpBinaryUpdateHandler, CharSequence> downloadUrlRef = new WeakHashMap<>();
	/**
	 * When set, a download is tried even over a valid cache entry, except when working offline or
	 * in offline-if-cache mode. AppContext.TEST_FORCE_CACHED_RELOAD also sets it.
	 */
	private boolean forceCacheReload = false;
	
	long lastUpdateElapsedTime = 0;	
	/**
	 * Elapsed-realtime stamp of the last reload attempt; 0 means no attempt yet and forces a
	 * reload.
	 */
	long lastLoadElapsedTime = 0;
	
	/**
	 * Extra cache names that markAccessed touches and that go to the media preprocessor.
	 */
	Set<String> additionalCacheEntries = new HashSet<>();

	IOnLoadSuccessHandler<Model> onLoadSuccessHandler = null;
	HttpUpdateHandlerLoader loader = new HttpUpdateHandlerLoader();
	
	private final String url;
	IHttpConnHandler connHandler = null;
	IHttpResponseValidator responseValidator = null;

	/**
	 * An HttpSource URL also becomes the connection handler, so its initializer and request method
	 * apply to every download.
	 */
	public HttpBinaryUpdateHandler(Model model, CharSequence url, String cacheName, boolean forceCacheReload, IHttpResponseValidator responseValidator) {
		super(model, cacheName);
		this.url = url.toString();
		if (url instanceof HttpSource) {
			this.connHandler = (HttpSource)url;
		}
		this.responseValidator = responseValidator;
		this.forceCacheReload  = forceCacheReload || AppContext.TEST_FORCE_CACHED_RELOAD;
	}
	
	public String getUrl() {
		return url;
	}
	
	@Override
	protected String getItemInfo() {
		return url;
	}

	// for HTTP always try check & load from cache
	protected boolean loadFromCache() {
		// An entry counts as available only if it is cached and its signature check passes.
		IContentCacheManager cacheManager = getAppContext().getCacheManager();
		if (cacheManager.isCached(getCacheName())) {
			
			if (!cacheManager.checkFileSignature(getCacheName())) {
				
				// clear timestamp in CacheManager data, this will ensure loading data on next timeout  
				cacheManager.setModifiedTimestamp(getCacheName(), 0);
				return false;
			}
			
			return true;
		}
		
		return false;
	}

	public void load() {
		performUpdate();
	}


	@Override
	protected void performUpdate() {
		// compareAndSet lets one update run at a time; a concurrent caller returns at once instead
		// of waiting.
		if (!this.isInUpdate.compareAndSet(false, true)) {
			if (isLogDebug()) logDebug("performUpdate  - an update is already running, skip");
			return;
		}

		try {
			if (isLogDebug()) logDebug("performUpdate starting on " + this.url);
			// Reloads if the first load is not complete, if no attempt was made yet, or if at most
			// 1000 ms of the interval remain. With a 60000 ms interval and the last attempt 59500
			// ms ago, 60000 - 59500 = 500 <= 1000, so it reloads; an attempt 30000 ms ago leaves
			// 30000 ms and the call is skipped.
			if (!this.isLoadComplete || lastLoadElapsedTime == 0 || (getUpdateInterval() - TimeProvider.elapsedRealtime() + lastLoadElapsedTime) <= 1000) {
				// Stamped before trying, so once a load has completed, a failed retry still waits
				// out the interval.
				lastLoadElapsedTime = TimeProvider.elapsedRealtime();
				IAppContext appContext = getAppContext();
				boolean isOfflineMode = appContext.getSharedStore().isWorkingOffline();   
				boolean forceOfflineCache = appContext.isOfflineIfCacheAvailable();
				if (forceOfflineCache && isLogDebug()) logDebug("using offline cache mode if available (" + this.url + ")");
				
				setErrorText(null);
				
				// A forced reload while online skips the cache check entirely; otherwise a missing
				// or invalid cache entry leads to a download.
				if ( (this.forceCacheReload && !isOfflineMode && !forceOfflineCache) || !loadFromCache()) {
					try {
						if (!isOfflineMode) {
							loadData();
							lastUpdateElapsedTime = TimeProvider.elapsedRealtime();
							onLoadSuccess(false, false);
						} else {
							dispatchNoOfflineDataWarning(getUrl());
						}						
					} catch (Exception e) {
						String notice = ((getModel()!=null)?("["+getModel().getDisplayName()+"] "):"") + "error downloading content '" + url;
						// Only a forced reload can fall back here, because without forcing the
						// cache was already found unusable above.
						if (this.forceCacheReload && loadFromCache()) {
							dispatchWarning(notice + "', using cache", e);
							onLoadSuccess(true, true);
						} else {
							dispatchFailure(notice +"' and no cached data found", e);
						}
					}					
				} else {
					if (isLogDebug()) logDebug("performUpdate  - available locally, no download needed");
					onLoadSuccess(true, false);
				}	
			} else {
				logDebug("performUpdate delta " + (TimeProvider.elapsedRealtime() - lastLoadElapsedTime) + " ms is in reload interval " + getUpdateInterval() + ", skip " + this.url);
				isInUpdate.set(false);
			}
		} catch (Exception e) {
			dispatchFailure("Unexpected error while updating binary content", e);
		} finally {
			isInUpdate.set(false);
		}
	}

	/**
	 * If onLoadError returns true the error is swallowed, and performUpdate treats the call as a
	 * successful download, running onLoadSuccess(false, false).
	 */
	protected void loadData() throws Exception {
		try {
			loader.loadData(this, getUrl(), getCacheName(), connHandler, responseValidator);
		} catch (Exception e) {
			if (!onLoadError(e)) throw e;
		}
	}

	protected void preprocessMedia(String cacheName) {
		IAppContext appContext = getAppContext(); 
		IMediaProcessor mediaPreprocessor = appContext.getMediaPreprocessor(); 
		if (mediaPreprocessor != null) {
			mediaPreprocessor.processMedia(appContext, cacheName,  additionalCacheEntries);
		}
	}

	/**
	 * Listener errors are only logged, so the load is marked complete either way. hasLocalData is
	 * true when the cache served the data, and fallbackToCache is true when that followed a failed
	 * forced reload. Without a listener, dispatchUpdate(257) runs instead.
	 */
	protected void onLoadSuccess(boolean hasLocalData, boolean fallbackToCache) {
		setErrorText(null);
		preprocessMedia(getCacheName());
		IOnLoadSuccessHandler<Model> hOnLoadSuccesshandler = getOnLoadSuccesshandler();
		if (hOnLoadSuccesshandler!=null) {
			try {
				hOnLoadSuccesshandler.onLoadSuccess(this, hasLocalData, fallbackToCache);
			} catch (Exception e) {
				logError("error calling listener "+hOnLoadSuccesshandler+" ", e);
			}
		} else {
			try {
				dispatchUpdate(257);
			} catch (Exception e) {
				logError("error dispatching LOAD_COMPLETE", e);
			}
		}		
		setLoadComplete(true);				
	}

	/**
	 * @return the onLoadSuccesshandler
	 */
	public synchronized IOnLoadSuccessHandler<Model> getOnLoadSuccesshandler() {
		return onLoadSuccessHandler;
	}

	/**
	 * @param onLoadSuccesshandler the onLoadSuccesshandler to set
	 */
	public synchronized void setOnLoadSuccessHandler(IOnLoadSuccessHandler<Model> onLoadSuccesshandler) {
		onLoadSuccessHandler = onLoadSuccesshandler;
	}

	public interface IOnLoadSuccessHandler<Model extends ModelElement<?>> {
		void onLoadSuccess(HttpBinaryUpdateHandler<Model> handler, boolean hasData, boolean fallbackToCache) throws UpdateException;
	}

	/**
	 * Hex of the SHA-1 digest of the URL, so every URL yields a 40-character name of lowercase hex
	 * digits.
	 */
	public static String createCacheName(String url) {
		return new String(Hex.encodeHex(DigestUtils.sha(url)));
	}

	/**
	 * Keeps letters and digits, and writes any other char as its hex code without padding: "a/b"
	 * becomes "a2fb", since '/' is 0x2f.
	 */
	public static String createShortASCIICacheName(String url) {
		StringBuilder cacheName = new StringBuilder();
		int len = url.length();
		for (int i = 0; i < len; i++) {
			final char c = url.charAt(i);
			if (Character.isLetterOrDigit(c)) { // TODO add more allowed chars? (e.g. '.', '-', '_')
				cacheName.append(c);
			} else {
				cacheName.append(Integer.toString(c, 16));
			}
		}

		return cacheName.toString();
	}

	/**
	 * Each convenience overload delegates with no forced reload, no success handler and no
	 * validator, unless one is passed.
	 */
	public static <M extends ModelElement<?>> IUpdateHandler<M> createSharedHandler(M model, CharSequence url, String cacheName) {
		return createSharedHandler(model, url, cacheName, false, null, null);
	}
	
	public static <M extends ModelElement<?>> IUpdateHandler<M> createSharedHandler(M model, CharSequence url, String cacheName, IHttpResponseValidator responseValidator) {
		return createSharedHandler(model, url, cacheName, false, null, responseValidator);
	}
	
	public static <M extends ModelElement<?>> IUpdateHandler<M> createSharedHandler(M model, CharSequence url, String cacheName, boolean forceCacheReload) {
		return createSharedHandler(model, url, cacheName, forceCacheReload, null, null);
	}

	public static <M extends ModelElement<?>> IUpdateHandler<M> createSharedHandler(M model, CharSequence url, String cacheName, boolean forceCacheReload, IOnLoadSuccessHandler<M> onLoadSuccessHandler, IHttpResponseValidator responseValidator) {
		if (model.isTerminated()) {
			return new NotifyUpdateHandler<M>(model);
		}
		
		boolean hasExistingReference = false;
		boolean doLog = AppContext.logger().isDebug(HttpBinaryUpdateHandler.class);
		List<Object> refUrl = doLog?new ArrayList<>():null; 
		int dbgSize;
		HttpBinaryUpdateHandler exhandler=null;
		// The scan stops at the first entry with an equal URL. A different cache name means
		// nothing is reused. A handler with no error that is still loading or still cached is
		// reused, and any other handler is removed so that a new one replaces it.
		synchronized (downloadUrlRef) {
			List<Object> cleared = new ArrayList<>();
			for (Map.Entry<HttpBinaryUpdateHandler, CharSequence> entry : downloadUrlRef.entrySet()) {
				if (!url.equals(entry.getValue())) {
					if (refUrl!=null) refUrl.add(entry.getValue()); 
					continue;
				}
				HttpBinaryUpdateHandler h = entry.getKey();
				if (h == null) { //cleared by GC
					break;
				}
				if (!StringUtils.equals(h.getCacheName(), cacheName)) break; //diff. cache name
				IContentCacheManager cacheManager = h.getAppContext().getCacheManager();
				String hCacheName = h.getCacheName();
				cacheManager.lockRead(hCacheName);				
				try {
					if (!h.hasError() && (!h.isLoadComplete() || cacheManager.isCached(hCacheName))) {
						exhandler = h;
						exhandler.markAccessed();
						hasExistingReference = true;
						break;
					} else {
						if (doLog) AppContext.logger().debug(HttpBinaryUpdateHandler.class, "HttpBinaryUpdateHandler: handler is in error state or cache cleared, removing from references url " + url);
						cleared.add(h);
						break;
					}
				} finally {
					cacheManager.unlockRead(hCacheName);				
				}
			}

			// Removal runs after the loop so the entry set is not changed during iteration.
			if (!cleared.isEmpty()) {
				for (Object object : cleared) {
					downloadUrlRef.remove(object);
				}
			}

			// The test flag forces a fresh handler even when a reusable one was found.
			if (!hasExistingReference || AppContext.TEST_FORCE_CACHED_RELOAD) {
				HttpBinaryUpdateHandler<M> newHandler = new HttpBinaryUpdateHandler<>(model, url, cacheName, forceCacheReload, responseValidator);
				if (onLoadSuccessHandler!=null)  {
					newHandler.setOnLoadSuccessHandler(onLoadSuccessHandler);
				}
				downloadUrlRef.put(newHandler, url);
				hasExistingReference = false;
				exhandler = newHandler;
			}
			dbgSize = downloadUrlRef.size();
		}
		if (doLog) {
			AppContext.logger().debug(HttpBinaryUpdateHandler.class, "HttpBinaryUpdateHandler: holding " + dbgSize + " url handlers: ");
			if (refUrl!=null) AppContext.logger().debug(HttpBinaryUpdateHandler.class, "HttpBinaryUpdateHandler: holding ref urls " + refUrl);
		}

		// Past 1000 registered handlers, only a warning is logged; nothing is evicted.
		if (dbgSize>1000) { //TODO move Limit to constant  
			AppContext.logger().warn(HttpBinaryUpdateHandler.class, "HttpBinaryUpdateHandler: has " + dbgSize + " url handlers, probably there is a leak");
		}

		// A reuser gets a delegate over the shared handler, carrying its own model and requested
		// cache name; a newly created handler is returned directly.
		if (hasExistingReference) {
			if (doLog) AppContext.logger().debug(HttpBinaryUpdateHandler.class, "HttpBinaryUpdateHandler: found existing reference, creating shared delegate for  " + url);
			return new SharedUpdateHandlerDelegate<M>(exhandler.getCacheName(), model,  exhandler, cacheName);						
		} else {
			AppContext.logger().debug(HttpBinaryUpdateHandler.class, "HttpBinaryUpdateHandler: no references exists, returning new handler for  " + url);
			return exhandler;
		}
	}
	
	/**
	 * Terminates all referenced shared handlers and clears the references.
	 */
	public static void terminateReferences() {
		synchronized (downloadUrlRef) {
			for (Map.Entry<HttpBinaryUpdateHandler, CharSequence> entry : downloadUrlRef.entrySet()) {
				entry.getKey().terminate();
			}
			downloadUrlRef.clear();
		}
	}

	/**
	 * Touches the cached content and the additional cache entries
	 * so that they are marked as accessed.
	 */
	@Override
	public void markAccessed() {
		IContentCacheManager cacheManager = getCacheManager();		
		cacheManager.isCached(getCacheName());
		for (Iterator<String> iterator = this.additionalCacheEntries.iterator(); iterator.hasNext();) {
			String element = iterator.next();
			cacheManager.isCached(element);
		}
	}

	public IHttpConnHandler getConnInitializer() {
		return connHandler;
	}
	
	public void setConnInitializer(IHttpConnHandler connHandler) {
		this.connHandler = connHandler;
	}

	@Override
	public synchronized void deactivateUpdate() {
		super.deactivateUpdate();
	}

	/**
	 * Returns false, so loadData rethrows every download error; a subclass that returns true turns
	 * the failure into a success.
	 */
	protected boolean onLoadError(Exception e) {
		return false;
	}
}
