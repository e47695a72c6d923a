package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.base.MediaType;

public class WebImage extends WebMedia<WebImage> {
    public WebImage(String url, CharSequence err, String hash) {
        super(url, err, hash);
    }

    public WebImage(String url, CharSequence err, String hash, String requestUrl) {
        super(url, err, hash, requestUrl);
    }

    /**
     * Always reports the image media type. URL, error and hash come through the WebMedia
     * constructors.
     */
    @Override
    public MediaType getMediaType() {
        return MediaType.image;
    }
}
