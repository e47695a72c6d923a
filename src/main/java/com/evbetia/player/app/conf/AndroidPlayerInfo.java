package com.evbetia.player.app.conf;

import android.content.Context;
import android.os.Build;

import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.util.AndroidUtil;
import com.evbetia.player.util.NetworkUtil;

import org.apache.commons.lang3.StringUtils;

import java.util.UUID;

/**
 * Identity of this Android player. The id and the name live in the preferences ("playerId",
 * "playerName"); the id is created once, when the player info is set up.
 */
public class AndroidPlayerInfo implements IPlayerInfo {

    public static final String PREF_PLAYER_ID = "playerId";
    public static final String PREF_PLAYER_NAME = "playerName";

    private final Context context;
    private final IPropertyStore preferences;

    public AndroidPlayerInfo(Context context, IPropertyStore preferences) {
        this.context = context;
        this.preferences = preferences;
        getPlayerId();
    }

    @Override
    public String getDefaultPlayerName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    @Override
    public void setPlayerName(String name) {
        preferences.putString(PREF_PLAYER_NAME, name);
    }

    @Override
    public String getPlayerName() {
        String name = preferences.getString(PREF_PLAYER_NAME, null);
        return StringUtils.isBlank(name) ? getDefaultPlayerName() : name;
    }

    /**
     * The first non-loopback IPv4 address, or "" when there is none.
     */
    @Override
    public String getAddressInfo() {
        return NetworkUtil.instance().getLocalIpAddress().first;
    }

    @Override
    public String getOsName() {
        return "Android";
    }

    @Override
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getPlayerVersion() {
        return AndroidUtil.getApplicationVersion(context);
    }

    @Override
    public String getPlayerBrand() {
        return Build.BRAND;
    }

    @Override
    public String getDeviceName() {
        return Build.MODEL;
    }

    @Override
    public synchronized String getPlayerId() {
        String id = preferences.getString(PREF_PLAYER_ID, null);
        if (StringUtils.isBlank(id)) {
            id = UUID.randomUUID().toString();
            preferences.putString(PREF_PLAYER_ID, id);
        }
        return id;
    }

    @Override
    public String getPlayerType() {
        return "android";
    }

    @Override
    public int getCpuCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * No GL context is at hand here, so there is no GL info.
     */
    @Override
    public GLInfo getGlInfo() {
        return null;
    }

    @Override
    public String getSystemInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + "), Android " + Build.VERSION.RELEASE
                + " (SDK " + Build.VERSION.SDK_INT + "), " + Build.FINGERPRINT;
    }

    /**
     * No licence key is issued on the player side; the server decides on a request without one.
     */
    @Override
    public String getLicenseKey(String version) {
        return null;
    }
}
