package com.evbetia.player.ui.view;

import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;

import java.io.File;

public interface IRegionView extends IView {

    void setBackgroundColor(int color);

    void setBackgroundImage(File image);

    void setRoundedBackgroundColor(int color, int radius);

    /**
     * Rounds every corner by radius and draws a border strokeWidth wide in strokeColor.
     */
    void setRoundedBackgroundColor(int color, int radius, int strokeWidth, int strokeColor);

    void setBackground(Object bgDrawable);

    Object getBackground();

    void setBackground(IFillData fillData, IStrokeData strokeData);
}
