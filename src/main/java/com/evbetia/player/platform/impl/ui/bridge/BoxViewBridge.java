package com.evbetia.player.platform.impl.ui.bridge;

import android.view.View;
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

    /**
     * The child (already added to this box) takes all the space its siblings leave along the box's
     * orientation.
     */
    @Override
    public void setSpaceFill(IView spaceFill) {
        View child = ((ViewBridge) spaceFill).getView();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
        params.weight = 1;
        if (((LinearLayout) view).getOrientation() == LinearLayout.HORIZONTAL) {
            params.width = 0;
        } else {
            params.height = 0;
        }
        child.setLayoutParams(params);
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
