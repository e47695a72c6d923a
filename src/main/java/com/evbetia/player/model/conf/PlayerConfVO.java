/*
 * Builds a configuration entry from a JSON object. The identity goes into a PlayerConfInfo, an
 * optional nested "configuration" object goes into PlayerSettingsVO, and "enabled" defaults to
 * true when absent. An object that is null or lacks "key" gives a disabled entry with a blank info
 * and default settings, so the getters never return null.
 */
package com.evbetia.player.model.conf;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evbetia.player.util.Objects;

import java.text.ParseException;

public class PlayerConfVO {
    
    final PlayerConfInfo confInfo; 
    final PlayerSettingsVO configuration;
    final boolean enabled;

    public PlayerConfVO(JsonObject obj) throws ParseException {
        final PlayerConfInfo info;
        final PlayerSettingsVO conf;
        if (obj != null && obj.has("key")) {
            String key = obj.get("key").getAsString();
            String name = obj.get("name").getAsString();
            JsonElement modifiedElement = obj.get("modified");
            // A missing "modified" member leaves the time null, which makes isNewerThan treat this
            // entry as never newer.
            Long modified = modifiedElement != null ? modifiedElement.getAsLong() : null;
            info = new PlayerConfInfo(key, name, modified); 
            enabled = obj.has("enabled") ? obj.get("enabled").getAsBoolean() : true;
            if (obj.has("configuration")) {
                JsonElement confElement = obj.get("configuration");
                // A "configuration" value that is not an object, such as a string, falls back to
                // the default settings assigned below.
                conf = confElement.isJsonObject() ? new PlayerSettingsVO(confElement.getAsJsonObject()) : null;
            } else {
                conf = null;
            }
        } else {
            info = null;
            conf = null;
            enabled = false;
        }
        confInfo = info != null ? info : new PlayerConfInfo(null);
        configuration = conf != null ? conf : new PlayerSettingsVO();
    }
    
    public PlayerConfInfo getConfInfo() {
		return confInfo;
	}

	public PlayerSettingsVO getConfiguration() {
        return configuration;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PlayerConfVO) {
            PlayerConfVO conf = (PlayerConfVO) obj;
            return
               Objects.equal(configuration, conf.configuration) &&
               Objects.equal(confInfo, conf.confInfo) &&
               Objects.equal(enabled, conf.enabled) &&
               Objects.equal(getConfiguration(), conf.getConfiguration()); 
        }
        return false;
    }
}
