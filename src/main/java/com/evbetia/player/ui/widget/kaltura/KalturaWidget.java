/*
 * Plays a single Kaltura entry, replacing the platform view on every model update that has an item
 * id. Unlike the playlist widget, the old view is destroyed without calling stop(), so the
 * widget's started state survives the swap and the new view has to be started directly.
 */
package com.evbetia.player.ui.widget.kaltura;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.kaltura.KalturaWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.view.kaltura.IKalturaView;
import com.evbetia.player.ui.widget.base.WidgetBase;

public class KalturaWidget extends WidgetBase<KalturaWidgetModel> {

    private IKalturaView kalturaPlayerView;

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends KalturaWidgetModel> update) {
        super.updateItemView(update);
        final KalturaWidgetModel model = getModel();

        if (model != null && model.getItemId() != null) {
            // The started flag is left untouched here, which is why start() below would be skipped
            // by its !isStarted() guard and the view is started by hand instead.
            if (kalturaPlayerView != null) {
                kalturaPlayerView.destroy();
                kalturaPlayerView.removeFromParent();
                kalturaPlayerView = null;
            }
            // Argument order here is item id, then partner id.
            kalturaPlayerView = Platform.UI.createKalturaView(getPresenterView(),
                    model.getItemId(), model.getPartnerId());

            if (kalturaPlayerView != null) {
                addViewWithMargins(kalturaPlayerView);
                // A replacement made while started plays at once, as start() would.
                if (isStarted()) {
                    kalturaPlayerView.setVisible(true);
                    kalturaPlayerView.start();
                }
            }
        }
    }

    @Override
    public void start() {
        if (!isStarted() && kalturaPlayerView != null) {
            super.start();
            kalturaPlayerView.setVisible(true);
            kalturaPlayerView.start();
        }
    }

    @Override
    public void stop() {
        // stop() does not hide the view; it stays visible until it is destroyed or replaced.
        if (isStarted() && kalturaPlayerView != null) {
            super.stop();
            kalturaPlayerView.stop();
        }
    }

    @Override
    public void destroy() {
        if (kalturaPlayerView != null) {
            kalturaPlayerView.destroy();
            kalturaPlayerView = null;
        }

        super.destroy();
    }
}
