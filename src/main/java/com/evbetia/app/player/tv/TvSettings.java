/*
 * Builds a TV supervisor from the shared store. It returns null when no vendor is set or the
 * vendor is not "Samsung", so callers must null-check.
 */
package com.evbetia.app.player.tv;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.store.SharedStore;

public class TvSettings {

	private static TvService getTvService(SharedStore store) {
		String vendor = store.getControlTvVendor();
		if (vendor == null) {
			return null;
		}
		// The vendor string must match exactly and is case-sensitive; any other value means TV
		// control is off.
		switch (vendor) {
			case "Samsung":
				return new SamsungTvService(store.getControlTvIp());
			default:
				return null;
		}
	}

	public static TvSettingsSupervisor createTvSupervisor(IAppContext appContext) {
		SharedStore store = appContext.getSharedStore();
		TvService tvService = getTvService(store);
		if (tvService != null) {
			return new TvSettingsSupervisor(tvService, store.getControlTvVolumeLevel(),
					store.isControlTvEnsureHdmi1());
		}
		return null;
	}

}
