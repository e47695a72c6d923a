package com.evbetia.player.app.api;

import com.evbetia.player.app.api.data.PlayerInfoData;

/**
 * Player API offered to other processes (remote console) through PlayerApiService.
 */
public interface IPlayerApi {

	PlayerInfoData getPlayerInfo();
}
