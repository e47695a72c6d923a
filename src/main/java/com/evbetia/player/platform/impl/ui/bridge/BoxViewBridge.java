package com.evbetia.player.platform.impl.ui.bridge;

import android.widget.LinearLayout;

import com.evbetia.player.ui.view.IBoxView;
import com.evbetia.player.ui.view.IView;

/**
 * Box (linear layout) view wrapper
 */
class BoxViewBridge extends ContainerViewBridge implements IBoxView {

    /**
     * Only a LinearLayout is accepted here, so the cast in setAlign always holds.
     */
    protected BoxViewBridge(LinearLayout view) {
        super(view);
    }

    @Override
    public void setSpaceFill(IView spaceFill) {
    }

    /**
     * Gravity on a LinearLayout places all of its children, not the box itself.
     */
    @Override
    public void setAlign(IView.Alignment align) {
        LinearLayout localView = (LinearLayout) view;
        localView.setGravity(ViewBridge.alignToGravity(align));
    }

}
