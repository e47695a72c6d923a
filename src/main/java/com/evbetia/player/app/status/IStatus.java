package com.evbetia.player.app.status;

import java.util.Map;

/**
 * Supplies one named block of the player status JSON; a null or empty map leaves the block out.
 */
public interface IStatus {
    public String getStatusName();
    //map "normal", simple values, Strings, Longs, Doubles...
    public Map<String, Object> getStatusMap();
}
