/*
 * Builds a loading indicator from a layout resource and shows download progress as text in its
 * label. The static factory inflates the layout, centers its content, sizes it to fill a
 * FrameLayout parent, styles the label, and wraps the layout and label in the bridge. Each
 * setProgress call then rewrites that label.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evbetia.player.ui.view.ILoadingView;
import com.evbetia.player.ui.view.IView;
import com.quicksign.android.player.R;

/**
 * Loading progress view wrapper
 */
class LoadingViewBridge extends ContainerViewBridge implements ILoadingView {


    TextView labelView;

    protected LoadingViewBridge(ViewGroup view, TextView label) {
        super(view);
        labelView = label;
    }

    @SuppressLint("InflateParams")
    public static ILoadingView createLoadingView(IView parent) {

        // The inflater comes from the parent's context, so the parent must be a ViewBridge.
        LayoutInflater layoutInflater = (LayoutInflater)((ViewBridge) parent).getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The layout is inflated with no parent, so it has no layout params of its own, which is
        // why they are set just below.
        RelativeLayout loadingView = (RelativeLayout)layoutInflater.inflate(R.layout.loadingview, null);
        loadingView.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        loadingView.setLayoutParams(layoutParams);

        TextView label = (TextView)loadingView.findViewById(R.id.tvLoading);
        label.setTextSize(16);
        label.setShadowLayer(0.5F, 1, 1, Color.DKGRAY);

        return new LoadingViewBridge(loadingView, label);
    }


    /**
     * A negative received size means the file is not yet downloading, and the label reads "Queued".
     */
    @Override
    public void setProgress(String fileName, int fileSize, int receivedSize) {
        // With a known file size the text is a percentage: 512 of 2048 shows 25.0%. With a size of
        // 0 or less the raw byte count is scaled instead: 3000 shows 2.9Kb, 2097152 shows 2.0Mb,
        // and 1024 or less is shown with no unit.
        if(receivedSize >= 0) {
            float counter = (float)receivedSize;
            int amount = fileSize;
            String ext = "";
            if (amount > 0) {
                counter = counter * 100.0f / amount;
                ext = "%";
            } else if (counter > 1024) {
                if (counter > 1024f * 1024f) {
                    counter /= 1024f * 1024f;
                    ext = "Mb";
                } else {
                    counter /= 1024f;
                    ext = "Kb";
                }
            }
            labelView.setText("Loading " + fileName + " " + String.format("%.1f", counter) + ext);
            logDebug("presenter displaying progress "+counter);
        } else {
            labelView.setText("Queued " + fileName);
        }
    }
}
