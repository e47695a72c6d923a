// Stand-in for the Kaltura tvplayer library, which is not served to this build.
// Holds the options a player is created with.
package com.kaltura.tvplayer;

public class PlayerInitOptions {
    public final Integer partnerId;
    public boolean autoplay;

    public PlayerInitOptions(Integer partnerId) {
        this.partnerId = partnerId;
    }

    public PlayerInitOptions setAutoPlay(boolean autoplay) {
        this.autoplay = autoplay;
        return this;
    }
}
