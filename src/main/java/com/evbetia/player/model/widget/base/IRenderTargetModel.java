package com.evbetia.player.model.widget.base;

public interface IRenderTargetModel {

    /**
     * Implementations receive the data to render, with the display label, cache prefix and id of its source.
     */
    void setRenderData(Object data, String displayLabel, String cachePrefix, String sourceId);

}
