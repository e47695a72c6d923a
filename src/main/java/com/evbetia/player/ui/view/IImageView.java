package com.evbetia.player.ui.view;

public interface IImageView extends IView {

    void setScaleType(ScaleAlignment scale);

    /**
     * The two-argument form takes one alignment per axis.
     */
    void setScaleType(ScaleAlignment alignmentX, ScaleAlignment alignmentY);

    void setKeepAspectRatio(boolean value);

    double getOriginalWidth();

    double getOriginalHeight();

    void destroy();
}
