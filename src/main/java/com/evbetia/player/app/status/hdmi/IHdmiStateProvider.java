/*
 * Declares a single getter that supplies an HdmiState value to callers.
 */
package com.evbetia.player.app.status.hdmi;

public interface IHdmiStateProvider {

    HdmiState getCurrentHdmiState();

}
