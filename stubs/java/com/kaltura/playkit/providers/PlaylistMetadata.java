// Stand-in for the Kaltura playkit library, which is not served to this build.
// Holds the name and id of a playlist built on the player side.
package com.kaltura.playkit.providers;

public class PlaylistMetadata {
    private String name;
    private String id;

    public PlaylistMetadata() {
    }

    public PlaylistMetadata setName(String name) {
        this.name = name;
        return this;
    }

    public PlaylistMetadata setId(String id) {
        this.id = id;
        return this;
    }
}
