package com.evbetia.player.ui.view;

import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;

import java.io.File;

public interface IRegionView extends IView {

    void setBackgroundColor(int color);

    void setBackgroundImage(File image);

    void setRoundedBackgroundColor(int color, int radius);

    /**
     * Takes only three corner radii, bl, br and tr; top-left has no parameter here.
     */
    void setRoundedBackgroundColor(int color, int bl, int br, int tr);

    void setBackground(Object bgDrawable);

    Object getBackground();

    void setBackground(IFillData fillData, IStrokeData strokeData);
}
