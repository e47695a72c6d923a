/*
 * Presenter exposing its IView, with text, scale, pause, resume and terminate calls.
 */
package com.evbetia.player.ui.view;

public interface IRollingTextPresenter {

    IView getView();

    void pause();

    void resume();

    void updateText(CharSequence content);

    void updateScale(float scaleX, float scaleY);

    void terminate();
}
