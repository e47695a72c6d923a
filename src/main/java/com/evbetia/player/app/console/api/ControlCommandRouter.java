/*
 * Maps console command names to handlers. Each enum constant wraps one anonymous handler, so a
 * name sent by a client resolves through valueOf to a constant whose invoke delegates to it. Every
 * handler writes its output into the shared result map.
 */
package com.evbetia.player.app.console.api;

import com.evbetia.player.app.api.IPlayerApi;
import com.evbetia.player.util.TimeProvider;

import java.util.Map;

public enum ControlCommandRouter implements IControlCommandHandler {
    getPlayerInfo(new IControlCommandHandler() {
        @Override
        public void invoke(IPlayerApi api, Map<String, String> params, Map<String, Object> result) {
            // Merges the player info, converted to a map, into the response.
            result.putAll(api.getPlayerInfo().toMapFromFields());
        }
    }), getTime(new IControlCommandHandler() {
        @Override
        public void invoke(IPlayerApi api, Map<String, String> params, Map<String, Object> result) {
            result.put("time", TimeProvider.currentTimeMillis());
        }
    });

    final IControlCommandHandler invoker;

    ControlCommandRouter(IControlCommandHandler invoker) {
        this.invoker = invoker;

    }

    @Override
    public void invoke(IPlayerApi api, Map<String, String> params, Map<String, Object> result) {
        this.invoker.invoke(api, params, result);
    }

}
