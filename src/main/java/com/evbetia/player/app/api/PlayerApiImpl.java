/*
 * Answers API calls in the main process by copying the application context's current player info,
 * the shared store's screen key and the play state into a new PlayerInfoData; every call reads the
 * values again.
 */
package com.evbetia.player.app.api;

import com.evbetia.player.app.api.data.PlayerInfoData;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IPlayerInfo;

/**
 * The player API in the main process, answered from the application context.
 */
public class PlayerApiImpl implements IPlayerApi {

	final IAppContext appContext;

	public PlayerApiImpl(IAppContext appContext) {
		this.appContext = appContext;
	}

	@Override
	public PlayerInfoData getPlayerInfo() {
		// A new object per call, so a caller can flatten or change it freely.
		PlayerInfoData data = new PlayerInfoData();
		IPlayerInfo info = appContext.getPlayerInfo();
		data.playerId = info.getPlayerId();
		data.playerName = info.getPlayerName();
		data.deviceName = info.getDeviceName();
		data.osName = info.getOsName();
		data.osVersion = info.getOsVersion();
		data.playerVersion = info.getPlayerVersion();
		data.playerBrand = info.getPlayerBrand();
		data.playerType = info.getPlayerType();
		data.address = info.getAddressInfo();
		data.screenKey = appContext.getSharedStore().getScreenKey();
		// Sent as text, since PlayerInfoData holds only strings.
		data.playState = String.valueOf(appContext.getPlayerStatus().getPlayState());
		return data;
	}
}
