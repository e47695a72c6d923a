package com.evbetia.player.ui.view;

public interface IImageView extends IView {

    void setScaleType(ScaleAlignment scale);

    /**
     * The two-argument form takes a separate space-fill setting besides the alignment.
     */
    void setScaleType(ScaleAlignment align, ScaleAlignment spaceFill);

    void setKeepAspectRatio(boolean value);

    double getOriginalWidth();

    double getOriginalHeight();

    void destroy();
}
