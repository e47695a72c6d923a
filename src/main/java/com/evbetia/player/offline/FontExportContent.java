package com.evbetia.player.offline;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.util.TimeProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Copies the font files of one export archive into the content cache, where the font elements
 * find them ("sysfonts/..." for stock fonts, "cfont/..." for custom fonts).
 */
class FontExportContent {
	private static final ObjectLogger LOGGER = new ObjectLogger(AppContext.logger(), FontExportContent.class);

	private final IContentCacheManager cacheManager;
	private final List<String> cacheNames = new ArrayList<String>();

	FontExportContent(IAppContext context) {
		this.cacheManager = context.getCacheManager();
	}

	/**
	 * Writes the font read from in to the cache entry dirPrefix + path. The stream is read to its
	 * end and left open.
	 */
	void addFontFile(String dirPrefix, String path, InputStream in) throws IOException {
		String cacheName = dirPrefix + path;
		FileUtils.copyToFile(in, new File(cacheManager.getContentCacheDir(), cacheName));
		cacheNames.add(cacheName);
	}

	/**
	 * Stamps the fonts copied from the archive as modified and accessed now, so a cache clean
	 * keeps them.
	 */
	void finishCollected() {
		long now = TimeProvider.currentTimeMillis();
		for (String cacheName : cacheNames) {
			cacheManager.setModifiedTimestamp(cacheName, now);
			cacheManager.setAccessTimestamp(cacheName);
		}
		if (!cacheNames.isEmpty())
			LOGGER.info("imported " + cacheNames.size() + " font files");
	}
}
