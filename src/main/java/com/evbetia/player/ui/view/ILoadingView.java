package com.evbetia.player.ui.view;

public interface ILoadingView extends IView {

    /**
     * Progress arrives as done out of total, with a text label.
     */
    void setProgress(String info, int total, int done);
}
