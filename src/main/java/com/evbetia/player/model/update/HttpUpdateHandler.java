/*
 * Base for handlers that download text by URL into the cache and pass it to a subclass through
 * onLoadSuccess(String). performUpdate, guarded by isInUpdate, first serves cached text when
 * working offline or in offline-if-cache mode. Otherwise it downloads, and on failure it falls
 * back to non-empty cached text unless caching is prohibited. onDownloadSuccess calls the subclass
 * only when the text has changed.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IDependenciesProvider;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.validators.IHttpResponseValidator;
import com.evbetia.player.util.Strings;

import java.io.IOException;

import org.apache.commons.lang.ObjectUtils;

public abstract class HttpUpdateHandler<Model extends ModelElement<?>> extends UpdateHandlerBase<Model> {
	/**
	 * When true, the cache is neither read in offline modes nor used as a fallback, though
	 * loadData still reads the download back from it.
	 */
	boolean prohibitCache = false;
	
	HttpUpdateHandlerLoader loader = new HttpUpdateHandlerLoader();
	private final String url;
	IHttpConnHandler connHandler = null;
	IHttpResponseValidator responseValidator = null;

	/**
	 * The last text passed to onLoadSuccess; it is used to skip unchanged content and is returned
	 * when onLoadError suppresses an error.
	 */
	private String lastContent;

	public HttpUpdateHandler(Model model, CharSequence url, String cacheName) {
		super(model, cacheName);
		this.url = url.toString();
		if (url instanceof HttpSource) {
			this.connHandler = (HttpSource)url;
		}
	}

	public String getUrl() {
		return url;
	}
	
	/**
	 * loadData downloads from this address, while getUrl and getCacheName use the url field, so
	 * overriding this changes only where the download comes from.
	 */
	public String getDataUrl() {
		return url;
	}
	
	@Override
	protected String getItemInfo() {
		return url;
	}

	@Override
	protected void performUpdate() {
		if (!this.isInUpdate.compareAndSet(false, true)) {
			if (isLogDebug()) logDebug("performUpdate  - an update is already running, skip");
			return;
		}

		try {
			IDependenciesProvider appContext = getAppContext();						
			
			boolean isOfflineMode = !prohibitCache && AppContext.getInstance().isOfflineIfCacheAvailable();   
			if (isOfflineMode && isLogDebug()) logDebug("using offline cache mode if available (" + this.url + ")");
			
			if (!prohibitCache && (appContext.getSharedStore().isWorkingOffline() || isOfflineMode)) {
				String content = AppContext.getInstance().getCacheManager().getCachedString(getCacheName());
				if (content!=null) {
					onDownloadSuccess(content);
					return;
				} else if (appContext.getSharedStore().isWorkingOffline()) {
					dispatchNoOfflineDataWarning(getUrl());					
					if (isLogDebug()) logDebug("offline mode, content not found in cache ");
					return;
				}
			}

			if (isLogDebug()) logDebug("performUpdate starting");
			try {
				onDownloadSuccess(loadData());
			} catch (Exception e) {
				String notice = getModel().getDisplayName() + " " + getUrl();
				if (!prohibitCache) {
					String cached = AppContext.getInstance().getCacheManager().getCachedString(getCacheName());
					if (cached!=null && cached.length()!=0) {
						logDebug("performUpdate error, using cache data for " + notice + " " + e);
						onDownloadSuccess(cached);
						dispatchWarning("error downloading content, using cache for " + notice, e);
					} else {
						logDebug("performUpdate error and no cache data for " + notice + " " + e);
						dispatchFailure("Error downloading content and no cached data found for " + notice, e);				
					}
				} else {
					logDebug("performUpdate error  " + notice + " " + e);
					dispatchFailure("Error downloading content " + notice, e);				
				}
			}
		} catch (Exception e) {
			dispatchFailure("Unexpected error while updating content", e);
		} finally {
			isInUpdate.set(false);
		}
	}

	protected void resetLastContent() {
		this.lastContent = null;
	}

	protected String loadData() throws Exception {
		return loadData(connHandler, responseValidator);
	}
	
	/**
	 * The loader stores the response under the cache name, and it is read back from there. Null or
	 * empty text becomes an IOException. If onLoadError returns true, lastContent is returned, and
	 * onDownloadSuccess then treats it as unchanged.
	 */
	protected String loadData(IHttpConnHandler connHandler, IHttpResponseValidator responseValidator) throws Exception {
		String content;
		try {
			loader.loadData(this, getDataUrl(), getCacheName(), connHandler, responseValidator);
			content = getCacheManager().getCachedString(getCacheName());
			if (content==null || content.length()==0) {
				throw new IOException("empty content received");
			}
		} catch (Exception e) {
			if (!onLoadError(e)) throw e;
			content = this.lastContent;
		}
		return content;
	}

	protected void setLastContent(String lastContent) {
		this.lastContent = lastContent;
	}

	protected boolean onDownloadSuccess(String content) {
		setErrorText(null);
		
		// ObjectUtils.equals treats two nulls as equal, so the same text again, or null after
		// null, skips the subclass.
		if (!ObjectUtils.equals(this.lastContent, content)) {
			if (isLogDebug()) {
				logDebug("performUpdate.onSuccess " + content.length() + " characters ");
				if (AppContext.logger().isViewTraceEnabled()) {
					logTrace("performUpdate.onSuccess response: " + content);
				}
			}
			
			// Set before the subclass runs, so a failing onLoadSuccess still leaves the load
			// complete and lastContent updated, and the same text is not delivered again.
			setLoadComplete(true);
			
			this.lastContent = content;
			setErrorText(null);
			try {
				onLoadSuccess(content);
			} catch (Exception e) {
				dispatchFailure("Error updating content",e);
			}
			return true;
		} else {
			if (isLogDebug()) logDebug("performUpdate.onSuccess - content not changed since previous update");
			return false;
		}
	}

	protected abstract void onLoadSuccess(String content) throws UpdateException;

	@Override
	public String getCacheName() {
		String result = super.getCacheName();
		// With no configured cache name, the URL's Base64 is used, with '/', '+' and '=' replaced
		// by '_', '!' and '~'.
		return (result==null)?Strings.base64(url.getBytes()).replace('/', '_').replace('+', '!').replace('=', '~'):result;
	}
	
	@Override
	public void markAccessed() {		
		getCacheManager().isCached(getCacheName());
	}
	
	public void setConnHandler(IHttpConnHandler connHandler) {
		this.connHandler = connHandler;
	}
	
	public IHttpResponseValidator getResponseValidator() {
		return responseValidator;
	}

	public void setResponseValidator(IHttpResponseValidator responseValidator) {
		this.responseValidator = responseValidator;
	}
	
	public void setProhibitCache(boolean prohibitCache) {
		this.prohibitCache = prohibitCache;
	}

	protected boolean onLoadError(Exception e) {
		return false;
	}
}
