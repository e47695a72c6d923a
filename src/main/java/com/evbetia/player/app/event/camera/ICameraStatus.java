/*
 * Parsed camera result; hasAudience decides whether HTTPAudienceProvider emits events.
 */
package com.evbetia.player.app.event.camera;

public interface ICameraStatus {

	public boolean hasAudience();
}
