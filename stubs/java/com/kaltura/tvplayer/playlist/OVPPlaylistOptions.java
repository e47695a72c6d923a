// Stand-in for the Kaltura tvplayer library, which is not served to this build.
// A playlist given by its entries.
package com.kaltura.tvplayer.playlist;

import com.kaltura.playkit.providers.PlaylistMetadata;
import com.kaltura.tvplayer.OVPMediaOptions;

import java.util.List;

public class OVPPlaylistOptions {
    public final PlaylistMetadata playlistMetadata;
    public final List<OVPMediaOptions> ovpMediaOptionsList;
    public boolean loopEnabled;
    public boolean autoContinue;

    public OVPPlaylistOptions(PlaylistMetadata playlistMetadata, List<OVPMediaOptions> ovpMediaOptionsList) {
        this.playlistMetadata = playlistMetadata;
        this.ovpMediaOptionsList = ovpMediaOptionsList;
    }
}
