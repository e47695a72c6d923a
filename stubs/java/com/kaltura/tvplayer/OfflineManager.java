// Stand-in for the Kaltura tvplayer library, which is not served to this build.
// The types of the offline (download) manager API that the player's callers use.
package com.kaltura.tvplayer;

import java.util.List;
import java.util.Map;

public abstract class OfflineManager {

    public static class SelectionPrefs {
        public int videoHeight;
        public int videoBitrate;
        public int videoWidth;
        public boolean allAudioLanguages;
        public boolean allTextLanguages;
        public boolean allowInefficientCodecs;
    }

    /** A prepared asset; the stand-in never prepares one. */
    public static class AssetInfo {
    }

    public static class DrmStatus {
    }

    public interface PrepareCallback {
        void onPrepared(String assetId, AssetInfo assetInfo, Map<Object, List<Object>> selected);

        void onPrepareError(String assetId, Exception error);
    }

    public interface AssetStateListener {
        void onStateChanged(String assetId, AssetInfo assetInfo);

        void onAssetDownloadFailed(String assetId, Exception error);

        void onAssetDownloadComplete(String assetId);

        void onAssetDownloadPaused(String assetId);

        void onRegistered(String assetId, DrmStatus drmStatus);

        void onRegisterError(String assetId, Exception error);
    }
}
