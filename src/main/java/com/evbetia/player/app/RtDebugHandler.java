/*
 * Receives the action strings that RtDebug forwards to its installed handler.
 */
package com.evbetia.player.app;

/**
 * RtDebug handler
 */
public interface RtDebugHandler {

    void setAction(String action);
}
