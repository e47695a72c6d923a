// Stand-in for the Kaltura tvplayer download manager, which is not served to this build.
// It downloads nothing: every prepare ends in onPrepareError, so no asset is ever known and a
// download is never started.
package com.kaltura.tvplayer.offline.dtg;

import android.content.Context;

import com.kaltura.tvplayer.KalturaPlayer;
import com.kaltura.tvplayer.OVPMediaOptions;
import com.kaltura.tvplayer.OfflineManager;

import java.io.IOException;

public class DTGOfflineManager extends OfflineManager {
    private static DTGOfflineManager instance;

    private DTGOfflineManager() {
    }

    public static synchronized DTGOfflineManager getInstance(Context context) {
        if (instance == null) {
            instance = new DTGOfflineManager();
        }
        return instance;
    }

    /** The listener argument is not used; the stand-in has nothing to start. */
    public void start(Object startedListener) throws IOException {
    }

    public void setKalturaParams(KalturaPlayer.Type type, Integer partnerId) {
    }

    public void setKalturaServerUrl(String url) {
    }

    /** No asset ever changes state here, so the listener is never called. */
    public void setAssetStateListener(AssetStateListener listener) {
    }

    public void prepareAsset(OVPMediaOptions mediaOptions, SelectionPrefs prefs, PrepareCallback callback) {
        callback.onPrepareError(mediaOptions.getEntryId(),
                new IOException("Kaltura downloads are not available: the download manager is a stand-in"));
    }

    public AssetInfo getAssetInfo(String assetId) {
        return null;
    }

    public void startAssetDownload(AssetInfo assetInfo) {
    }
}
