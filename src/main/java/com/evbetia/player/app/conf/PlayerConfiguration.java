/*
 * Parses the server's player-configuration response and merges its settings into the environment
 * preference store, keeping track of the last applied configuration. parseResponse checks the JSON
 * envelope and returns a PlayerConfVO. apply compares that VO's info with the stored info, and if
 * the id differs or the new one is newer, it writes changed keys into preferences and records the
 * new info. The stored info is cached in curInfo and rebuilt whenever the stored string changes.
 */
package com.evbetia.player.app.conf;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.PropertyStoreHelper;
import com.evbetia.player.model.conf.PlayerConfInfo;
import com.evbetia.player.model.conf.PlayerConfVO;
import com.evbetia.player.model.conf.PlayerSettingsVO;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class PlayerConfiguration {

    public static final String PREF_CONF_INFO = "conf.info";
    public static final String PREF_CONF_LABEL = "conf.label";

    final IAppContext appContext;
    /**
     * This is the info parsed from PREF_CONF_INFO; getCurConfInfo replaces it when the stored
     * string no longer matches.
     */
    PlayerConfInfo curInfo;

    public PlayerConfiguration(IAppContext appContext) {
        this.appContext = appContext;
    }

    public boolean apply(JsonObject object) throws ParseException {
        return apply(new PlayerConfVO(object));
    }

    public PlayerConfVO parseResponse(String result) throws ParseException {

        // A blank body is rejected before any JSON parsing.
        if (StringUtils.isBlank(result)) {
            throw new ParseException("unexpected empty response", -1);
        }

        JsonObject content;
        try {
            content = new JsonParser().parse(result).getAsJsonObject();
        } catch (JsonSyntaxException e1) {
            throw new ParseException(e1.getMessage() + ", unparseable result '" + result + "'", 0);
        } catch (Exception e) {
            throw new ParseException(e.getMessage() + ", unparseable result '" + result + "'", -1);
        }

        if (content == null || !content.has("result")) {
            throw new ParseException("unexpected response " + result, 0);
        }

        // For example, a body with result "OK" and a playerConf object returns the VO. A result of
        // "ERR" with message "x" throws "server error: x".
        if (!"OK".equals(content.get("result").getAsString())) {
            throw new ParseException("server error" + (content.has("message") ? ": " + content.get("message").getAsString() : ""), -1);
        } else if (!content.has("playerConf")) {
            throw new ParseException("unexpected content, playerConf is missing in '" + result + "'", -1);
        } else {
            return new PlayerConfVO(content.get("playerConf").getAsJsonObject());
        }

    }

    public boolean isChanged(PlayerConfInfo r) {
        PlayerConfInfo info = getCurConfInfo();
        // This uses the same test as apply, so callers can check for a change without writing
        // anything.
        return !r.isSameId(info) || r.isNewerThan(info);
    }

    public boolean apply(PlayerConfVO vo) {
        // A disabled VO leaves both the settings and the stored info untouched and returns false.
        if (vo.isEnabled()) {
            PlayerConfInfo r = vo.getConfInfo();
            PlayerConfInfo info = getCurConfInfo();
            if (!r.isSameId(info) || r.isNewerThan(info)) {
                // Settings are applied before the info is recorded. A newer info whose values all
                // match still gets recorded, but the method returns false.
                boolean changed = apply(vo.getConfiguration());
                setCurConfInfo(r);
                return changed;
            }
        }
        return false;
    }

    protected boolean apply(PlayerSettingsVO fetched) {

        Map<String, Object> settings = fetched.getSettings();
        // Empty settings return false without touching the preferences.
        if (!settings.isEmpty()) {

            boolean changed = false;
            IPropertyStore pref = appContext.getEnvConf().getPreferences();
            for (Map.Entry<String, Object> i : settings.entrySet()) {

                String key = i.getKey();
                Object oldValue = pref.get(key);
                Object value = i.getValue();

                // Values are compared by their string form, and lang3 turns null into "". So an
                // Integer 5 against a stored "5" counts as unchanged, and a null value for a
                // missing key writes nothing.
                if (!StringUtils.equals(ObjectUtils.toString(value), ObjectUtils.toString(oldValue))) {
                    changed = true;

                    // A null value means the key is removed rather than stored.
                    if (value != null) {
                        PropertyStoreHelper.setValue(pref, key, value, oldValue);
                    } else {
                        pref.remove(key);
                    }

                }
            }

            return changed;
        }

        return false;
    }

    public PlayerConfInfo getCurConfInfo() {

        IPropertyStore pref = appContext.getEnvConf().getPreferences();
        String infoData = pref.getString(PREF_CONF_INFO);
        // The preference is reread on every call, so changes to PREF_CONF_INFO made elsewhere are
        // picked up.
        if (curInfo == null || !StringUtils.equals(infoData, curInfo.getInfoData())) {
            curInfo = new PlayerConfInfo(infoData);
        }
        return curInfo;
    }

    public void setCurConfInfo(PlayerConfInfo info) {

        IPropertyStore pref = appContext.getEnvConf().getPreferences();
        pref.putString(PREF_CONF_INFO, info.getInfoData());

        // A missing modified time becomes 0 and leaves the date out. For example, label "Main"
        // gives "'Main' ", while a set time appends the Date's default text form.
        long ts = info.getModified() != null ? info.getModified() : 0;

        String value = "'" + info.getLabel() + "' " + (ts != 0 ? new Date(info.getModified()) : "");
        pref.putString(PREF_CONF_LABEL, value);
    }

}
