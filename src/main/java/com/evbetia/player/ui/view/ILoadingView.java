package com.evbetia.player.ui.view;

public interface ILoadingView extends IView {

    /**
     * Progress arrives as done out of totals, with a text label.
     */
    void setProgress(String info, int done, int totals);
}
