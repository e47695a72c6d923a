/*
 * Lists the ways video looping can be done and tells which group each mode falls in; both RELOAD
 * variants count as reload, but only RELOAD creates ahead.
 */
package com.evbetia.player.platform.impl.ui.view.video;

public enum VideoLoopMode {
    DEVICE,
    REWIND,
    RELOAD,
    RELOAD_COMPATIBLE,
    OFF;

    public boolean isLoopEnabled(){
        return !OFF.equals(this);
    }
    public boolean isLoopByDevice(){
        return DEVICE.equals(this);
    }
    public boolean isLoopByReload(){
        return RELOAD.equals(this) || RELOAD_COMPATIBLE.equals(this);
    }
    public boolean isLoopByReloadCreateAhead(){
        return RELOAD.equals(this);
    }
}
