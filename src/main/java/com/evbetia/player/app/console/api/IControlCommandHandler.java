/*
 * Contract for a console command: read request parameters, then write output into the result map.
 */
package com.evbetia.player.app.console.api;

import com.evbetia.player.app.api.IPlayerApi;

import java.util.Map;

public interface IControlCommandHandler {
    void invoke(IPlayerApi api, Map<String, String> params, Map<String, Object> result);
}
