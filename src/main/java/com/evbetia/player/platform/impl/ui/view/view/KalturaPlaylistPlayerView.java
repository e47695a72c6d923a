/*
 * Plays a Kaltura OVP playlist by its id inside a FrameLayout, looping and auto-continuing through
 * its entries. The constructor only initializes the SDK. Each start() checks the partner and
 * playlist ids, tears down any earlier player, builds fresh options and a new player, attaches its
 * view, loads the playlist and calls play. stop() pauses and stops but keeps the player. destroy()
 * also detaches and releases it, so a later start() rebuilds everything from scratch. The bridge
 * for other layers is created lazily and cached.
 */
package com.evbetia.player.platform.impl.ui.view.view;

import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.kaltura.tvplayer.KalturaOvpPlayer;
import com.kaltura.tvplayer.KalturaPlayer;
import com.kaltura.tvplayer.PlayerInitOptions;
import com.kaltura.tvplayer.playlist.OVPPlaylistIdOptions;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.platform.impl.ui.bridge.kaltura.KalturaPlaylistPlayerViewBridge;
import com.evbetia.player.ui.view.kaltura.IKalturaPlaylistView;

public class KalturaPlaylistPlayerView extends FrameLayout {
    private boolean isTraceEnabled = true;
    private boolean isStopped = true;

    private PlayerInitOptions options;
    private KalturaPlayer player;

    private final String playlistId;
    private final Integer partnerId;

    private IKalturaPlaylistView kalturaPlaylistPLayerViewBridge;

    public KalturaPlaylistPlayerView(Context context, Integer partnerId, String playlistId) {
        super(context);
        this.partnerId = partnerId;
        this.playlistId = playlistId;
        initialize();
    }

    /**
     * Returns the same bridge on every call after the first.
     */
    public IKalturaPlaylistView getKalturaPlaylistPlayerViewBridge() {
        if (kalturaPlaylistPLayerViewBridge == null) {
            kalturaPlaylistPLayerViewBridge = createKalturaPlaylistPlayerViewBridge();
            if (isTraceEnabled) {
                logTrace("createStreamingViewBridge");
            }
        }
        return kalturaPlaylistPLayerViewBridge;
    }

    public void start() {
        if (isStopped) {

            // A null or zero partnerId, or a null or empty playlistId, makes start() log an error
            // and return with isStopped still true, so no player is built.
            if (partnerId == null || partnerId == 0 || TextUtils.isEmpty(playlistId)) {
                AppContext.logger().error("KalturaPlaylistPlayerView", "params is incorrect");
                return;
            }

            // destroy() runs first so that a player left over from an earlier start() and stop()
            // is released and its view removed before a new one is added. destroy() also leaves
            // isStopped true, which is why isStopped is set to false only afterwards.
            destroy();
            isStopped = false;

            createOptions();
            createPlayer();
            addView(player.getPlayerView());
            loadPlaylist();
            player.play();
        }
    }

    public void stop() {
        if (!isStopped) {
            player.pause();
            player.stop();
            isStopped = true;
            if (isTraceEnabled) {
                logTrace("stop");
            }
        }
    }

    public void destroy() {
        if (player != null) {
            stop();
            if (player.getPlayerView() != null) {
                removeView(player.getPlayerView());
            }
            if (player != null) {
                player.destroy();
            }
            player = null;
            isStopped = true;
            if (isTraceEnabled) {
                logTrace("destroy");
            }
        }
    }


    private void initialize() {
        KalturaOvpPlayer.initialize(getContext(), partnerId, "https://cdnapisec.kaltura.com");
    }

    private void createOptions() {
        options = new PlayerInitOptions(partnerId);
        options.setAutoPlay(true);
    }

    private void createPlayer() {
        player = KalturaOvpPlayer.create(getContext(), options);
        player.setPlayerView(-1, -1);
    }

    private void loadPlaylist() {
        OVPPlaylistIdOptions ovpPlaylistIdOptions = new OVPPlaylistIdOptions();
        ovpPlaylistIdOptions.playlistId = playlistId;
        ovpPlaylistIdOptions.autoContinue = true;
        ovpPlaylistIdOptions.loopEnabled = true;

        // Errors from the load callback are only logged and leave isStopped false, so start() does
        // nothing until stop() or destroy() runs.
        player.loadPlaylistById(ovpPlaylistIdOptions, (playlistController, error) -> {
            if (error != null) {
                AppContext.logger().error("KalturaPlaylistPlayerView", error.getMessage());
            }
        });
    }

    private IKalturaPlaylistView createKalturaPlaylistPlayerViewBridge() {
        return new KalturaPlaylistPlayerViewBridge(this);
    }

    protected void logTrace(String messages) {
        AppContext.logger().trace("KalturaPlaylistPlayerView", messages);
    }
}
