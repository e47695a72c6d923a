/*
 * Holds player settings read from JSON: a restart flag that defaults to true, an optional restart
 * schedule, and a map of arbitrary settings converted to plain values by GsonUtil. The no-argument
 * form gives the defaults with an empty map. Equality compares all three fields.
 */
package com.evbetia.player.model.conf;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evbetia.player.util.GsonUtil;
import com.evbetia.player.util.Objects;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class PlayerSettingsVO {
    final boolean performRestart;
    final String restartSchedule;
    /**
     * getSettings returns this map itself, so changes made through it also affect equals.
     */
    final Map<String, Object> settings = new HashMap<>();
    
    public PlayerSettingsVO() {
    	this.performRestart = true;
    	this.restartSchedule = null;
    }
    
    public PlayerSettingsVO(JsonObject obj) throws ParseException {
    	performRestart = GsonUtil.getBoolean(obj, "performRestart", true);
    	restartSchedule = GsonUtil.getString(obj, "restartSchedule");
        
        final JsonObject jsonSettings = GsonUtil.getJsonObject(obj, "settings");
        if (jsonSettings != null) {
        	for (final Map.Entry<String, JsonElement> entry : jsonSettings.entrySet()) {
        		Object value = null;
				final JsonElement element = entry.getValue();
				// A null element is stored with a null value, so its key still counts when maps
				// are compared.
				if (element != null) {
				    value = GsonUtil.getPrimitive(jsonSettings, entry.getKey(), null);
				}
				settings.put(entry.getKey(), value);
        	}
        }
    }

    public Map<String, Object> getSettings() {
        return settings;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PlayerSettingsVO) {
            PlayerSettingsVO conf = (PlayerSettingsVO) obj;
            return 
            		Objects.equal(performRestart, conf.performRestart) &&
                    Objects.equal(restartSchedule, conf.restartSchedule) &&
                    Objects.equal(settings, conf.settings);
        }
        return false;
    }

}
