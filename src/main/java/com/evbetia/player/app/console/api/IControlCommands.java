/*
 * Declares three console commands, each reading request parameters and filling a caller-supplied
 * result map.
 */
package com.evbetia.player.app.console.api;

import java.util.Map;

public interface IControlCommands {
    void getInfo(Map<String, String> params, Map<String, Object> result);

    void getPreferences(Map<String, String> params, Map<String, Object> result);

    void time(Map<String, String> params, Map<String, Object> result);

}
