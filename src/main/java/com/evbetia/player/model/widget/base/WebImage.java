package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.base.MediaType;

public class WebImage extends WebMedia<WebImage> {
    public WebImage(String displayLabel, CharSequence url, String cachePrefix) {
        super(displayLabel, url, cachePrefix);
    }

    public WebImage(String displayLabel, CharSequence url, String cachePrefix, String cacheName) {
        super(displayLabel, url, cachePrefix, cacheName);
    }

    /**
     * Always reports the image media type. Label, URL and cache names come through the WebMedia
     * constructors.
     */
    @Override
    public MediaType getMediaType() {
        return MediaType.image;
    }
}
