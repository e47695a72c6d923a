/*
 * A media widget carrying loop, start, end and optional volume settings for video playback.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.IVideoFile;
import com.evbetia.player.model.widget.base.MediaWidgetModel;

public class VideoWidgetModel extends MediaWidgetModel<VideoWidgetModel> implements IVideoFile {

    @Expose
    public boolean isLoopEnabled = true;
    @Expose
    public float start;
    @Expose
    public float end;
    @Expose
    public Float soundVolume;

    @Override
    public float getSoundVolume() {
        // Null or NaN gives -1. Otherwise the percent becomes a fraction, so 50 gives 0.5.
        if (soundVolume == null || soundVolume.isNaN())
            return -1f;

        return soundVolume / 100f;
    }

    public float getStart() {
        return start;
    }

    public float getEnd() {
        return end;
    }

    @Override
    public boolean isLoopEnabled() {
        return isLoopEnabled;
    }
}
