/*
 * Runnable that powers the TV on, then optionally selects HDMI 1 and sets the volume, logging any
 * failure instead of throwing.
 */
package com.evbetia.app.player.tv;

import com.evbetia.player.model.base.Loggable;

import org.apache.commons.lang3.Validate;

public class TvSettingsSupervisor extends Loggable implements Runnable {

	final TvService tvService;
	final int volumeLevel;
	final boolean ensureHdmi1;

	public TvSettingsSupervisor(TvService tvService, int volumeLevel, boolean ensureHdmi1) {
		Validate.notNull(tvService);
		this.tvService = tvService;
		this.volumeLevel = volumeLevel;
		this.ensureHdmi1 = ensureHdmi1;
	}

	@Override
	public void run() {
		try {
			tvService.sendTurnOn();
			if (ensureHdmi1) {
				tvService.sendSetHdmi1();
			}
			// A negative level skips the volume command. Levels above 100 reach the service, which
			// throws, and the error is logged.
			if (volumeLevel >= 0) {
				tvService.sendSetVolume(volumeLevel);
			}
		} catch (Exception e) {
			logError("failed to set settings for TV", e);
		}

	}

}
