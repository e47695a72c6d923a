package com.evbetia.player.offline;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;

import java.io.File;
import java.util.List;

/**
 * Tells whether the import files changed since the last import. The files' paths, sizes and
 * modified times are kept in the content cache as "{cacheName}.import".
 */
class OfflineModifyInfo {
	private final IContentCacheManager cacheManager;
	private final String cacheName;
	private final String infoName;
	private final String importInfo;

	OfflineModifyInfo(IAppContext context, List<File> importFiles, String cacheName) {
		this.cacheManager = context.getCacheManager();
		this.cacheName = cacheName;
		this.infoName = cacheName + ".import";
		StringBuilder info = new StringBuilder();
		for (File file : importFiles)
			info.append(file.getAbsolutePath()).append('\t').append(file.length()).append('\t')
					.append(file.lastModified()).append('\n');
		this.importInfo = info.toString();
	}

	/**
	 * True when there is no stored playlist under cacheName yet, or the files differ from those
	 * of the last saved import.
	 */
	boolean isUpdateNeeded() {
		return cacheManager.getCachedFileIfExists(cacheName) == null
				|| !importInfo.equals(cacheManager.getCachedString(infoName));
	}

	void saveUpdateInfo() {
		cacheManager.store(infoName, importInfo);
	}
}
