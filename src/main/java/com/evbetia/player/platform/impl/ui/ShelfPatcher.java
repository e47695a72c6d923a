/*
 * Detects transition containers that are very large and very elongated, and sizes and scales the
 * background view for them. A patched background is laid out at most 4096 px on its longer side
 * and scaled back up to cover the parent.
 */
package com.evbetia.player.platform.impl.ui;

import android.view.View;
import android.widget.FrameLayout;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.platform.impl.ui.view.video.VideoTransitionMode;

/**
 *  Scales the transition background of views larger than 4096 px with an extreme aspect ratio.
 */
class ShelfPatcher {
    /**
     * Requires BACKGROUND video mode and a non-zero height. Tracing the condition, it holds when
     * the longer side exceeds 4096 and that side is more than 8 times the shorter one. For
     * example, 8200x1000 gives a ratio of 8.2 and returns true, while 5000x1000 returns false.
     */
    public static boolean isPatchRequired(View view) {
        boolean result = false;
        if (view == null) return result;
        IAndroidAppContext appContext = AndroidAppContext.getInstance();
        if (appContext.getVideoTransitionMode().equals(VideoTransitionMode.BACKGROUND)) {
            if (view.getHeight() > 0) {
                int width = view.getWidth();
                int height =view.getHeight();
                float ratio = (float)width/(float)height;
                if ((width > 4096 || height > 4096) && ((width < height) || (ratio > 8)) && ((width >= height) || (ratio <  1f/8f))){
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * The scale is the longer side divided by 4096. For 8200x1000, the scale is about 2.0, so the
     * background is about 4096x500. Pivot 0,0 scales it from the top-left corner back up to cover
     * the parent.
     */
    public static FrameLayout.LayoutParams setupBackgroundLayout(View parentView,View backgroundView) {
        if(!isPatchRequired(parentView)){
            return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        }
        int parentWidth = parentView.getWidth();
        int parentHeight = parentView.getHeight();
        float scale = Math.max(parentWidth, parentHeight) / 4096f;
        int backWitdh =(int) Math.ceil(parentWidth/scale) ;
        int backHeight = (int) Math.ceil(parentHeight/scale) ;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(backWitdh, backHeight);
        backgroundView.setPivotX(0f);
        backgroundView.setPivotY(0f);
        backgroundView.setScaleX(scale);
        backgroundView.setScaleY(scale);
        return params;
    }
}
