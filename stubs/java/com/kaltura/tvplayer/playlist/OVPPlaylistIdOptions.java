// Stand-in for the Kaltura tvplayer library, which is not served to this build.
// A playlist given by its server-side id.
package com.kaltura.tvplayer.playlist;

public class OVPPlaylistIdOptions {
    public String playlistId;
    public boolean loopEnabled;
    public boolean autoContinue;

    public OVPPlaylistIdOptions() {
    }
}
