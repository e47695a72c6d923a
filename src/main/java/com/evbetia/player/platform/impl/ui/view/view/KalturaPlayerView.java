/*
 * Wraps a Kaltura OVP player that plays one media item as a looping single-entry playlist inside a
 * FrameLayout. The constructor initializes the SDK for the partner, builds autoplay options,
 * creates the player and attaches its view, so the player exists before start() is called. start()
 * and stop() check isStopped, so repeated calls do nothing. destroy() stops, detaches and releases
 * the player. A bridge for other layers is created lazily around this view.
 */
package com.evbetia.player.platform.impl.ui.view.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.kaltura.playkit.providers.PlaylistMetadata;
import com.kaltura.tvplayer.KalturaOvpPlayer;
import com.kaltura.tvplayer.OVPMediaOptions;
import com.kaltura.tvplayer.PlayerInitOptions;
import com.kaltura.tvplayer.playlist.OVPPlaylistOptions;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.platform.impl.ui.bridge.kaltura.KalturaPlayerViewBridge;
import com.evbetia.player.ui.view.kaltura.IKalturaView;

import java.util.Collections;

public class KalturaPlayerView extends FrameLayout {
    private boolean isTraceEnabled = true;
    private boolean isStopped = true;

    private PlayerInitOptions options;
    private KalturaOvpPlayer player;

    private final String itemId;
    private final Integer partnerId;

    private IKalturaView kalturaPLayerViewBridge;

    public KalturaPlayerView(Context context, String itemId, Integer partnerId) {
        super(context);
        this.itemId = itemId;
        this.partnerId = partnerId;
        // createOptions must run before createPlayer, which reads options. The player's view is
        // added only after setPlayerView has been called on it.
        initialize();
        createOptions();
        createPlayer();
        addView(player.getPlayerView());
    }


    /**
     * Builds the bridge on the first call and returns that same instance afterwards.
     */
    public IKalturaView getKalturaPlayerViewBridge() {
        if (kalturaPLayerViewBridge == null) {
            kalturaPLayerViewBridge = createKalturaPlayerViewBridge();
            if (isTraceEnabled) {
                logTrace("createStreamingViewBridge");
            }
        }
        return kalturaPLayerViewBridge;
    }

    public void start() {
        if (isStopped) {

            isStopped = false;

            // The playlist holds only itemId under a fixed name and id, with looping and
            // auto-continue turned on.
            PlaylistMetadata playlist = new PlaylistMetadata();
            playlist.setName("OfflinePlaylist");
            playlist.setId("777");

            OVPMediaOptions mediaOptions = new OVPMediaOptions(itemId);

            OVPPlaylistOptions ovpPlaylistOptions = new OVPPlaylistOptions(playlist, Collections.singletonList(mediaOptions));
            ovpPlaylistOptions.loopEnabled = true;
            ovpPlaylistOptions.autoContinue = true;

            // Load errors are only logged. isStopped is already false here, so after a failed load
            // another start() does nothing until stop() is called.
            player.loadPlaylist(ovpPlaylistOptions, (playlistController, error) -> {
                if (error != null) {
                    AppContext.logger().error("KalturaPlayerView", error.getMessage());
                }
            });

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

    /**
     * The player is set to null after it is released, so a second call to destroy() does nothing.
     */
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

    private IKalturaView createKalturaPlayerViewBridge() {
        return new KalturaPlayerViewBridge(this);
    }

    protected void logTrace(String messages) {
        AppContext.logger().trace("KalturaPlayerView", messages);
    }
}
