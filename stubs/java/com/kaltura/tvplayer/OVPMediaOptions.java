// Stand-in for the Kaltura tvplayer library, which is not served to this build.
// Names one media entry.
package com.kaltura.tvplayer;

public class OVPMediaOptions {
    private final String entryId;

    public OVPMediaOptions(String entryId) {
        this.entryId = entryId;
    }

    public String getEntryId() {
        return entryId;
    }
}
