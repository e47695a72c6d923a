/*
 * Platform hook for offline mode: loading imports from the configured directory and returns the
 * screen key or null, while the key getter returns that same fixed key without touching the cache.
 */
package com.evbetia.player.offline;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.platform.IOfflineSupport;

import java.io.IOException;

public class OfflineSupport implements IOfflineSupport {

	@Override
	public String loadOfflinePlaylist(IAppContext context) throws IOException {
		return OfflineScreenModelGenerator.loadOfflineScreen(IOfflineSupport.OfflineSettings.getImportDirectory(context),
		        context);
	}

	@Override
	public String getOfflineScreenKey(IAppContext context) {
		return "offline-player-key";
	}

}
