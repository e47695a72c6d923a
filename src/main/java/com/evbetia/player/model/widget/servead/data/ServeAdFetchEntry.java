/*
 * Holds one ad returned by a fetch: its ids, media type and URL, impression and error URLs, pixel
 * size and duration. The widget model reads getDuration as milliseconds, dividing it by 1000 for
 * the timeline. Instances are built once and only read afterwards. equals compares every field and
 * treats two null strings as equal.
 */
package com.evbetia.player.model.widget.servead.data;

import com.evbetia.player.model.base.MediaType;

import org.apache.commons.lang3.StringUtils;

public class ServeAdFetchEntry {
    private final String adId;
    private final String creativeId;
    private final MediaType mediaType;
    private final String mediaUrl;
    private final String impressionUrl;
    private final String errorUrl;
    private final int mediaWidth;
    private final int mediaHeight;
    private final long duration;

    public ServeAdFetchEntry(String adId, String creativeId, MediaType mediaType, String mediaUrl, String impressionUrl, String errorUrl, int mediaWidth, int mediaHeight, long duration) {
        this.adId = adId;
        this.creativeId = creativeId;
        // The media type is stored after passing through MediaType.safe, and equals later calls
        // mediaType.equals on it.
        this.mediaType = MediaType.safe(mediaType);
        this.mediaUrl = mediaUrl;
        this.impressionUrl = impressionUrl;
        this.errorUrl = errorUrl;
        this.mediaWidth = mediaWidth;
        this.mediaHeight = mediaHeight;
        this.duration = duration;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        // Uses instanceof, so a subclass instance can compare equal here. The other value classes
        // in this package require the exact class.
        if (!(other != null && other instanceof ServeAdFetchEntry)) return false;
        ServeAdFetchEntry that = (ServeAdFetchEntry) other;
        if (!streq(this.adId, that.adId)) return false;
        if (!streq(this.adId, that.adId)) return false;
        if (!streq(this.creativeId, that.creativeId)) return false;
        if (!this.mediaType.equals(that.mediaType)) return false;
        if (!streq(this.mediaUrl, that.mediaUrl)) return false;
        if (!streq(this.impressionUrl, that.impressionUrl)) return false;
        if (!streq(this.errorUrl, that.errorUrl)) return false;
        if (this.mediaWidth != that.mediaWidth) return false;
        if (this.mediaHeight != that.mediaHeight) return false;
        if (this.duration != that.duration) return false;
        return true;
    }

    private static boolean streq(String a, String b) {
        // Null-safe: two nulls are equal, and one null is unequal to any string.
        return StringUtils.equals(a, b);
    }

    public String getAdId() {
        return adId;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getImpressionUrl() {
        return impressionUrl;
    }

    public String getErrorUrl() {
        return errorUrl;
    }

    public int getMediaWidth() {
        return mediaWidth;
    }

    public int getMediaHeight() {
        return mediaHeight;
    }

    public long getDuration() {
        return duration;
    }
}
