/*
 * Shows a Kaltura playlist inside the widget, rebuilding the platform view whenever a model update
 * carries a playlist id. updateItemView tears down any previous view, creates a new one from the
 * partner and playlist ids, and starts it again if the widget was running. start, stop and destroy
 * forward to that view and do nothing while no view exists.
 */
package com.evbetia.player.ui.widget.kaltura;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.kaltura.KalturaPlaylistWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.view.kaltura.IKalturaPlaylistView;
import com.evbetia.player.ui.widget.base.WidgetBase;

public class KalturaPlaylistWidget extends WidgetBase<KalturaPlaylistWidgetModel> {

    /**
     * Null until a model with a playlist id arrives, or when the platform returns no view; start
     * and stop are no-ops while it is null.
     */
    private IKalturaPlaylistView kalturaPlaylistView;

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends KalturaPlaylistWidgetModel> update) {
        super.updateItemView(update);
        final KalturaPlaylistWidgetModel model = getModel();

        if (model != null && model.getPlaylistId() != null) {
            // Captured before stop() runs, so the new view is started only if the old one was
            // running.
            final boolean wasStarted = isStarted();
            if (kalturaPlaylistView != null) {
                stop();
                kalturaPlaylistView.destroy();
                kalturaPlaylistView.removeFromParent();
                kalturaPlaylistView = null;
            }

            kalturaPlaylistView = Platform.UI.createKalturaPlaylistView(getPresenterView(),
                    model.getPartnerId(), model.getPlaylistId());

            if (kalturaPlaylistView != null) {
                addViewWithMargins(kalturaPlaylistView);
                if (wasStarted) {
                    start();
                }
            }
        }
    }

    @Override
    public void start() {
        if (!isStarted() && kalturaPlaylistView != null) {
            super.start();
            kalturaPlaylistView.setVisible(true);
            kalturaPlaylistView.start();
        }
    }

    @Override
    public void stop() {
        if (isStarted() && kalturaPlaylistView != null) {
            super.stop();
            kalturaPlaylistView.stop();
        }
    }

    @Override
    public void destroy() {
        if (kalturaPlaylistView != null) {
            kalturaPlaylistView.destroy();
            kalturaPlaylistView = null;
        }

        super.destroy();
    }
}
