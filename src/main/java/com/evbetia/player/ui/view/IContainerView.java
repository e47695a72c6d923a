/*
 * Region view contract holding a child list addressed by view or by index, plus padding, clipping
 * and a switch that suspends layout.
 */
package com.evbetia.player.ui.view;

public interface IContainerView extends IRegionView {

    void addView(IView view);

    void addView(IView view, int index);

    void removeView(IView view);

    void removeViewAt(int index);

    void removeAllViews();

    int getChildCount();

    IView getChildAt(int index);

    void suspendLayout(boolean suspend);

    void setPadding(float left, float top, float right, float bottom);

    void setClipChildren(boolean clip);

}
