/*
 * Keeps the committed content hash and update time of one screen's properties, and a pending copy,
 * in step with a cache entry. The constructor loads the committed state from the cache manager of
 * the app context. The invalidate overloads compare incoming values with the committed ones and
 * build the pending copy, setting a dirty flag for each part that changed. commit then promotes
 * the pending copy and writes it back to the cache. rollbackEmptyUpdate drops a pending copy that
 * still has no content hash.
 */
package com.evbetia.player.model.propstore;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.Strings;

import java.util.Properties;

/**
 * Tracks the content hash and update time of one screen's properties and keeps them in the cache
 * under cachePrefix + ".updinf". updateInfo is the committed state. invalidatedInfo collects pending
 * changes until commit or rollbackEmptyUpdate.
 */
public class ScreenPropUpdateInfo extends Loggable {

	final IAppContext appContext;
	final String cacheName;
	private UpdateInfo updateInfo;
	private UpdateInfo invalidatedInfo;

	public ScreenPropUpdateInfo(IAppContext ctx, String cachePrefix) {
		appContext = ctx;
		cacheName = cachePrefix + ".updinf";
		readFromCache();
	}

	/**
	 * Gates the "not changed" trace messages in invalidate; as a final false it keeps them from
	 * being logged.
	 */
	final boolean isTraceUnchanged = false;

	/**
	 * Parses the timestamps, then delegates. The literal "null" gives null, and the source date is
	 * read only when an update date is present and parses. A bad update date becomes -1 and
	 * records an error. A bad source date stays null, for example "123" and "abc" give 123, null
	 * and an error.
	 */
	public void invalidate(String screenContentHashIn,
			String screenUpdatedIn, String screenUpdateSourceDateIn, String updateSrcIn) {
		Long screenUpdated = null, screenUpdateSourceDate = null;
		if (screenUpdatedIn != null) {
			try {
				screenUpdated = fromString(screenUpdatedIn);
				if (screenUpdateSourceDateIn != null) {
					try {
						screenUpdateSourceDate = fromString(screenUpdateSourceDateIn);
					} catch (NumberFormatException e) {
						setError("Error parsing property source date '" + screenUpdateSourceDateIn + "'", e);
					}
				}
			} catch (NumberFormatException e) {
				screenUpdated = -1L;
				setError("Error parsing property update date '" + screenUpdatedIn + "'", e);
			}
		}
		invalidate(screenContentHashIn, screenUpdated, screenUpdateSourceDate, updateSrcIn);
	}
	
	/**
	 * Long.valueOf throws NumberFormatException on non-numeric text, and the caller catches it.
	 */
	private Long fromString(String value) {
		if (value != null && !"null".equals(value))
			return Long.valueOf(value);
		return null;
	}

	/**
	 * A null hash or null time means no information for that part, so it leaves both that part and
	 * its dirty flag untouched. The hashes are compared after passing each side through
	 * Strings.unquote.
	 */
	public void invalidate(String screenContentHash,
			Long screenUpdated, Long screenUpdateSourceDate, String updateSrc) {
		boolean trace = isLogTrace();
		
		if (screenContentHash != null 
				&& !Strings.unquote(screenContentHash).equals(Strings.unquote(updateInfo.contentHash))) {
			logInfo("invalidate property content: changed " + updateInfo.contentHash + "->" + screenContentHash);
			isContentDirty = true;
			// Chains from the current pending copy, so an update time already pending survives a
			// hash change; the order of changes within one cycle does not matter.
			invalidatedInfo = new UpdateInfo(screenContentHash, invalidatedInfo);
		}
		else if (trace && isTraceUnchanged)
			logTrace("invalidate property content: not changed " + updateInfo.contentHash);
	
		// A -1 from a failed parse still counts as a change unless the committed time is also -1.
		if (screenUpdated != null && !screenUpdated.equals(updateInfo.updated)) {
			logInfo("invalidate property update info: changed " + updateInfo.updated + "->" + screenUpdated);
			isUpdateDirty = true;
			// Copies the pending hash across, so a hash change already pending is kept.
			invalidatedInfo = new UpdateInfo(screenUpdated, screenUpdateSourceDate, updateSrc, invalidatedInfo);
		}
		else if (trace && isTraceUnchanged)
			logTrace("invalidate property update info: not changed " + updateInfo.updated);
	}

	/**
	 * The cache is written only when something is dirty. Otherwise the pending copy is realigned
	 * with the committed state.
	 */
	public void commit() {
		if (isContentDirty || isUpdateDirty) {
			updateInfo = invalidatedInfo;
			isContentDirty = isUpdateDirty = false;
			writeToCache();
		}
		else invalidatedInfo = updateInfo;
	}

	/**
	 * Example: with no cache entry, the committed hash is null and both flags start true. An
	 * invalidate that supplies only a time is then dropped here, and both flags are cleared.
	 */
	public void rollbackEmptyUpdate() {
		if (invalidatedInfo.contentHash == null && (isContentDirty || isUpdateDirty)) {
			invalidatedInfo = updateInfo;
			isContentDirty = isUpdateDirty = false;
		}
	}
	/**
	 * contentHash is stored only when it is non-null. The time and its source fields are stored
	 * only when updated is 0 or more, so a -1 time writes just the hash, or an empty property set.
	 */
	private void writeToCache() {
		UpdateInfo info = updateInfo;
		String oldHash = info.contentHash;
		long oldSavedAt = info.updated;

		Properties props = new Properties();
		if (oldHash != null)
			props.put("contentHash", oldHash);
		if (oldSavedAt >= 0) {
			props.setProperty("updated", Long.toString(oldSavedAt));
			if (info.updateSrcTime != null)
				props.setProperty("updateSrcTime", Long.toString(info.updateSrcTime));
			String updateSrc = info.updateSrc;
			if (updateSrc != null)
				props.put("updateSrc", updateSrc);
		}
		String propStr = Strings.propertyToString(props);
		if (isLogTrace())
			logTrace("storing update info to cache: " + propStr.replace(System.lineSeparator(), ", "));
		appContext.getCacheManager().store(cacheName, propStr, true);
		
	}

	/**
	 * A missing "updated" key gives -1. Source fields are read only when the time is above 0. Any
	 * parse error leaves updateInfo null, so the defaults apply below.
	 */
	private void readFromCache() {
		boolean trace = isLogTrace();
		IContentCacheManager cacheManager = appContext.getCacheManager();
		String data = cacheManager.getCachedString(cacheName, true);
		if (data != null) {
			try {
				if (!trace) {
					logInfo("loaded property update info from cache");
				} else {
					logTrace("loaded property update info from cache: " + data.replace(System.lineSeparator(), ", "));
				}
			
				Properties props = Strings.propertyFromString(data);
				String contentHash = props.getProperty("contentHash");
				String sUpdatedAt = props.getProperty("updated");
				long updatedAt = sUpdatedAt != null ? Long.parseLong(sUpdatedAt) : -1; 
				Long updateSrcTime = null;
				String updateSrc = null;
				if (updatedAt > 0) {
					try {
						// A missing key makes Long.parseLong throw NumberFormatException. The
						// exception is swallowed, and updateSrcTime stays null.
						updateSrcTime = Long.parseLong(props.getProperty("updateSrcTime"));
					} catch (Exception e) {
					}
					updateSrc = props.getProperty("updateSrc");
				}
				updateInfo = new UpdateInfo(contentHash, updatedAt, updateSrcTime, updateSrc);
			}
			catch (Exception e) {
				setError("error reading update info from cache", e);
			}
		}
		if (updateInfo == null) 
			updateInfo = new UpdateInfo();
		// Pending starts equal to committed, so invalidate can chain new copies from it.
		invalidatedInfo = updateInfo;

		// Flags start true when the cache gave no hash or no valid time. The first commit then
		// persists even if invalidate reported no change.
		isContentDirty = invalidatedInfo.contentHash == null;
		isUpdateDirty = updateInfo.updated < 0;
	}

	/**
	 * Initializers run before the constructor body, so the values readFromCache assigns replace
	 * these.
	 */
	private boolean isUpdateDirty = true;
	private boolean isContentDirty = true;

	/**
	 * Logs a fresh Exception when none is given, so a stack trace is still written. It stores the
	 * message with the exception's text appended. A null message is logged but keeps any earlier
	 * stored error.
	 */
	public void setError(String msgIn, Exception e) {
		logError(msgIn, e == null ? new Exception() : e);
		if (msgIn != null)
			error = msgIn + (e == null ? "" : e);
	}
	private String error;

	/**
	 * Returns the last stored error and clears it, so each error is handed out once.
	 */
	public String resetError() {
		String result = error;
		error = null;
		return result;
	}

	/**
	 * Committed state, the one last written to or read from the cache.
	 */
	public UpdateInfo getUpdated() {
		return updateInfo;
	}

	/**
	 * Pending state, which equals the committed state when nothing is dirty.
	 */
	public UpdateInfo getInvalidated() {
		return invalidatedInfo;
	}

	public boolean isUpdateDirty() {
		return isUpdateDirty;
	}

	public boolean isContentDirty() {
		return isContentDirty;
	}

	/**
	 * Immutable snapshot; a new instance is built for each change. updated -1 marks an unknown
	 * time.
	 */
	static class UpdateInfo {
		final String contentHash;
		final long updated;
		final Long updateSrcTime;
		final String updateSrc;

		public UpdateInfo() {
			super();
			contentHash = null;
			updated = -1;
			// The default uses 0 for the source time, while a cache entry without one yields null.
			updateSrcTime = 0L;
			updateSrc = null;
		}

		public UpdateInfo(String contentHash, long updated, Long updateSrcTime, String updateSrc) {
			super();
			this.contentHash = contentHash;
			this.updated = updated;
			this.updateSrcTime = updateSrcTime;
			this.updateSrc = updateSrc;
		}

		/**
		 * Takes the hash from old and replaces only the time fields.
		 */
		public UpdateInfo(long updated, Long updateSrcTime, String updateSrc, UpdateInfo old) {
			super();
			this.contentHash = old.contentHash;
			this.updated = updated;
			this.updateSrcTime = updateSrcTime;
			this.updateSrc = updateSrc;
		}

		/**
		 * Takes the time fields from old and replaces only the hash.
		 */
		public UpdateInfo(String contentHash, UpdateInfo old) {
			super();
			this.contentHash = contentHash;
			this.updated = old.updated;
			this.updateSrcTime = old.updateSrcTime;
			this.updateSrc = old.updateSrc;
		}

	}

}
