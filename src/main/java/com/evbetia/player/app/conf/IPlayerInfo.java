/*
 * Declares the identity and platform details of a player: a name with a default and a setter,
 * address, OS name and version, player version and brand, device, id, type, CPU count, OpenGL
 * details and a license key per version.
 */
package com.evbetia.player.app.conf;

public interface IPlayerInfo {

    String getDefaultPlayerName();

    void setPlayerName(String name);

    String getPlayerName();

    String getAddressInfo();

    String getOsName();

    String getOsVersion();

    String getPlayerVersion();

    String getPlayerBrand();

    String getDeviceName();

    String getPlayerId();

    String getPlayerType();

    int getCpuCount();

    GLInfo getGlInfo();

    String getSystemInfo();

    String getLicenseKey(String version);

    interface GLInfo {

        String getGlVersion();

        String getGlVendor();

        String getGlRenderer();

        String getGlExtensions();
    }
}
