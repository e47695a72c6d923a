/*
 * Adapts a KalturaPlayerView to the IKalturaView interface. The ViewBridge base gets the same
 * view, and start, stop and destroy are passed straight to it, with no state or checks of their
 * own.
 */
package com.evbetia.player.platform.impl.ui.bridge.kaltura;

import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.platform.impl.ui.view.view.KalturaPlayerView;
import com.evbetia.player.ui.view.kaltura.IKalturaView;

public class KalturaPlayerViewBridge extends ViewBridge implements IKalturaView {
    private final KalturaPlayerView kalturaPlayerView;

    public KalturaPlayerViewBridge(KalturaPlayerView kalturaPlayerView) {
        super(kalturaPlayerView);
        this.kalturaPlayerView = kalturaPlayerView;
    }

    @Override
    public void start() {
        kalturaPlayerView.start();
    }

    @Override
    public void stop() {
        kalturaPlayerView.stop();
    }

    @Override
    public void destroy() {
        kalturaPlayerView.destroy();
    }
}
