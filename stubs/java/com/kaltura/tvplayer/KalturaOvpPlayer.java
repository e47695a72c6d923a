// Stand-in for the Kaltura tvplayer library, which is not served to this build.
// Creates the stand-in player; there is no SDK to initialize.
package com.kaltura.tvplayer;

import android.content.Context;

public class KalturaOvpPlayer extends KalturaPlayer {

    private KalturaOvpPlayer(Context context) {
        super(context);
    }

    public static void initialize(Context context, Integer partnerId, String serverUrl) {
    }

    public static KalturaOvpPlayer create(Context context, PlayerInitOptions options) {
        return new KalturaOvpPlayer(context);
    }
}
