/*
 * Contract for the three TV commands that the settings supervisor issues.
 */
package com.evbetia.app.player.tv;

import java.io.IOException;

interface TvService {

	void sendTurnOn() throws IOException;

	void sendSetHdmi1() throws IOException;

	void sendSetVolume(int volumeLevel) throws IOException;

}
