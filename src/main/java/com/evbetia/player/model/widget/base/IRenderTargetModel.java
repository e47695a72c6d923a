package com.evbetia.player.model.widget.base;

public interface IRenderTargetModel {

    /**
     * Implementations receive content together with its MIME type, encoding and base URL.
     */
    void setRenderData(Object content, String mimeType, String encoding, String baseUrl);

}
