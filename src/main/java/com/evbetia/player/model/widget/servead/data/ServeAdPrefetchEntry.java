/*
 * Identifies one piece of media to download in advance by its URL and media type. Equality and
 * hash use both fields, so equal entries collapse to one in hash sets and maps.
 */
package com.evbetia.player.model.widget.servead.data;

import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.util.Objects;

/**
 * Хранение информации о скачиваемом контенте
 */
public class ServeAdPrefetchEntry {
    private final String mediaUrl;
    private final MediaType mediaType;

    public ServeAdPrefetchEntry(String mediaUrl, MediaType mediaType) {
        this.mediaUrl = mediaUrl;
        this.mediaType = MediaType.safe(mediaType);
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Requires the exact class, so subclasses never compare equal.
        if (obj == null || ServeAdPrefetchEntry.class != obj.getClass())
            return false;
        ServeAdPrefetchEntry that = (ServeAdPrefetchEntry) obj;
        return Objects.equal(this.mediaUrl, that.mediaUrl) &&
                this.mediaType == that.mediaType;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.mediaUrl, this.mediaType);
    }

    @Override
    public String toString() {
        final Objects.ToStringHelperWrapper helper = Objects.toStringHelper(this);
        helper.add("mediaUrl", mediaUrl);
        helper.add("mediaType", mediaType);
        return helper.toString();
    }
}
