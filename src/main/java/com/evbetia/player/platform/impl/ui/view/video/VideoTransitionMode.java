/*
 * Lists the video transition modes and maps each to three flags. Every mode except PERFORMANCE
 * counts as compatibility. The cover applies to PERFORMANCE and both compatibility modes.
 * Create-ahead applies to PERFORMANCE, COMPATIBILITY and BACKGROUND_PERFORMANCE.
 */
package com.evbetia.player.platform.impl.ui.view.video;

public enum VideoTransitionMode {
    PERFORMANCE,
    COMPATIBILITY,
    HIGH_COMPATIBILITY,
    BACKGROUND,
    BACKGROUND_PERFORMANCE,
    OFF;

    public boolean isCompatibilityMode(){
        return !VideoTransitionMode.PERFORMANCE.equals(this);
    }
    public boolean isCoverEnabled(){
        return VideoTransitionMode.PERFORMANCE.equals(this) || VideoTransitionMode.COMPATIBILITY.equals(this) || VideoTransitionMode.HIGH_COMPATIBILITY.equals(this);
    }
    public boolean isCreateAheadMode(){
        return VideoTransitionMode.COMPATIBILITY.equals(this) || VideoTransitionMode.PERFORMANCE.equals(this) || VideoTransitionMode.BACKGROUND_PERFORMANCE.equals(this);
    }
}
