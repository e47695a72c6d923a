/*
 * Wraps the Kaltura download-to-go manager behind the app's IKalturaOfflineManager interface for
 * offline playback. getInstance must run first: it creates and starts the shared DTG manager held
 * in a static field, and both prepare and downloadContent call that field. prepare sets up the
 * manager for an OVP partner, fills in track-selection preferences and a state listener, then asks
 * the library to prepare the asset. downloadContent later starts the download of an asset the
 * manager can report on. Library callbacks are adapted to the app's listener interfaces and pass
 * on only the asset id.
 */
package com.evbetia.player.platform.impl.ui.manager;

import android.content.Context;

import com.kaltura.tvplayer.KalturaPlayer;
import com.kaltura.tvplayer.OVPMediaOptions;
import com.kaltura.tvplayer.OfflineManager;
import com.kaltura.tvplayer.offline.dtg.DTGOfflineManager;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.widget.kaltura.IKalturaAssetStateListener;
import com.evbetia.player.model.widget.kaltura.IKalturaOfflineManager;
import com.evbetia.player.model.widget.kaltura.IKalturaOfflinePrepareCallback;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class KalturaOfflineManager implements IKalturaOfflineManager {
    /**
     * Static, so every caller of getInstance in the process shares one DTG manager and one
     * wrapper.
     */
    private static DTGOfflineManager dtgOfflineManager;
    private static KalturaOfflineManager offlineManager;
    /**
     * Set only after start returns without an exception; while it is false, each getInstance call
     * builds a new wrapper and tries start again.
     */
    private static boolean dtgStarted;

    public static KalturaOfflineManager getInstance(Context context) {
        // If either static is null, or the DTG manager has not started, both are recreated. A
        // failed start is logged and tried again on the next call.
        if (offlineManager == null || dtgOfflineManager == null || !dtgStarted) {
            offlineManager = new KalturaOfflineManager();

            dtgOfflineManager = DTGOfflineManager.getInstance(context);
            try {
                dtgOfflineManager.start(null);
                dtgStarted = true;
            } catch (IOException e) {
                AppContext.logger().error("KalturaOfflineManager", "DTGOfflineManager.getInstance.start: ", e);
            }
        }
        return offlineManager;
    }

    @Override
    public void prepare(Integer partnerId, String assetId, IKalturaOfflinePrepareCallback kalturaOfflinePrepareCallback, IKalturaAssetStateListener kalturaAssetStateListener) {
        // Partner and server are set on the shared manager on every prepare call, so the values
        // from the latest call are the ones left in place.
        dtgOfflineManager.setKalturaParams(KalturaPlayer.Type.ovp, partnerId);
        dtgOfflineManager.setKalturaServerUrl("https://cdnapisec.kaltura.com");

        // Preferred video size and bitrate are handed to the library's track selection, along with
        // the language choices: all audio and text languages are requested and inefficient codecs
        // are excluded.
        OfflineManager.SelectionPrefs prefs = new OfflineManager.SelectionPrefs();

        prefs.videoHeight = 300;
        prefs.videoBitrate = 600000;
        prefs.videoWidth = 400;

        prefs.allAudioLanguages = true;
        prefs.allTextLanguages = true;
        prefs.allowInefficientCodecs = false;

        // The listener is set before prepareAsset so events raised while the asset is being
        // prepared have a receiver.
        dtgOfflineManager.setAssetStateListener(getAssetStateListener(kalturaAssetStateListener));
        dtgOfflineManager.prepareAsset(new OVPMediaOptions(assetId), prefs, getPrepareCallback(kalturaOfflinePrepareCallback));
    }

    @Override
    public void downloadContent(String assetId) {
        // If the manager returns no info for the id, nothing is downloaded and no listener is
        // told.
        OfflineManager.AssetInfo assetInfo = dtgOfflineManager.getAssetInfo(assetId);
        if (assetInfo != null) {
            dtgOfflineManager.startAssetDownload(assetInfo);
        }
    }

    /**
     * Narrows the library callback to the app interface: the asset info, track rejections and
     * exception are dropped, so the app sees only the asset id.
     */
    private OfflineManager.PrepareCallback getPrepareCallback(IKalturaOfflinePrepareCallback kalturaOfflinePrepareCallback) {
        return new OfflineManager.PrepareCallback() {
            @Override
            public void onPrepared(String assetId, OfflineManager.AssetInfo assetInfo, Map<Object, List<Object>> rejections) {
                kalturaOfflinePrepareCallback.onPrepared(assetId);
            }

            @Override
            public void onPrepareError(String assetId, Exception exception) {
                kalturaOfflinePrepareCallback.onPrepareError(assetId);
            }
        };
    }

    /**
     * Forwards each of the six library state events one to one, again keeping only the asset id;
     * the asset info, exceptions and DRM status are not passed on.
     */
    private OfflineManager.AssetStateListener getAssetStateListener(IKalturaAssetStateListener kalturaAssetStateListener) {
        return new OfflineManager.AssetStateListener() {
            @Override
            public void onStateChanged(String assetId, OfflineManager.AssetInfo assetInfo) {
                kalturaAssetStateListener.onStateChanged(assetId);
            }

            @Override
            public void onAssetDownloadFailed(String assetId, Exception e) {
                kalturaAssetStateListener.onAssetDownloadFailed(assetId);
            }

            @Override
            public void onAssetDownloadComplete(String assetId) {
                kalturaAssetStateListener.onAssetDownloadComplete(assetId);
            }

            @Override
            public void onAssetDownloadPaused(String assetId) {
                kalturaAssetStateListener.onAssetDownloadPaused(assetId);
            }

            @Override
            public void onRegistered(String assetId, OfflineManager.DrmStatus drmStatus) {
                kalturaAssetStateListener.onRegistered(assetId);
            }

            @Override
            public void onRegisterError(String assetId, Exception e) {
                kalturaAssetStateListener.onRegisterError(assetId);
            }
        };
    }
}
