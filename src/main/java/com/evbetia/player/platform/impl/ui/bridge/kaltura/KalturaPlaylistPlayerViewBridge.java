/*
 * Adapts a KalturaPlaylistPlayerView to the IKalturaPlaylistView interface in the same way as the
 * single-player bridge. The view is handed to the ViewBridge base and also kept here, and start,
 * stop and destroy each pass straight to it with no added state or checks.
 */
package com.evbetia.player.platform.impl.ui.bridge.kaltura;

import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.platform.impl.ui.view.view.KalturaPlaylistPlayerView;
import com.evbetia.player.ui.view.kaltura.IKalturaPlaylistView;

public class KalturaPlaylistPlayerViewBridge extends ViewBridge implements IKalturaPlaylistView {
    private final KalturaPlaylistPlayerView kalturaPlaylistPlayerView;

    public KalturaPlaylistPlayerViewBridge(KalturaPlaylistPlayerView kalturaPlaylistPlayerView) {
        super(kalturaPlaylistPlayerView);
        this.kalturaPlaylistPlayerView = kalturaPlaylistPlayerView;
    }

    @Override
    public void start() {
        kalturaPlaylistPlayerView.start();
    }

    @Override
    public void stop() {
        kalturaPlaylistPlayerView.stop();
    }

    @Override
    public void destroy() {
        kalturaPlaylistPlayerView.destroy();
    }
}
