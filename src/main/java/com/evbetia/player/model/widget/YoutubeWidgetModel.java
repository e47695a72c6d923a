/*
 * Widget model that carries only the videoId, read from the content JSON through its exposed
 * field.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.widget.base.WidgetModel;

public class YoutubeWidgetModel extends WidgetModel<YoutubeWidgetModel> {

    @Expose
    private String videoId;

    public String getVideoId() {
        return videoId;
    }
}
