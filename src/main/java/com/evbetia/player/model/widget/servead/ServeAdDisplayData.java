/*
 * Holds one snapshot of the ad chosen for display: the fetched entry, its media, an optional
 * reason for skipping it, and two elapsed-realtime stamps for when it was fetched and popped. All
 * fields are final, but the media object it points to can still change its load state, so
 * getSkipReason and isLoadComplete give live answers. Long.MAX_VALUE in a time field means that
 * time was never recorded. The widget model replaces its current snapshot with a new one instead
 * of editing it, and uses placeholder snapshots that carry only a reason when no real ad is
 * available.
 */
package com.evbetia.player.model.widget.servead;

import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.widget.base.WebMedia;
import com.evbetia.player.model.widget.servead.data.ServeAdFetchEntry;
import com.evbetia.player.util.Objects;
import com.evbetia.player.util.TimeProvider;

public class ServeAdDisplayData {
    public final ServeAdFetchEntry entry;
    public final WebMedia<?> media;
    /**
     * When non-null, this reason wins over every media-based check in getSkipReason.
     */
    private final String loadSkipReason;
    public final long fetchElapsedTime;
    public final long popElapsedTime;

    public ServeAdDisplayData(ServeAdFetchEntry entry, WebMedia<?> media, String loadSkipReason, long fetchElapsedTime, long popElapsedTime) {
        this.entry = entry;
        this.media = media;
        this.loadSkipReason = loadSkipReason;
        this.fetchElapsedTime = fetchElapsedTime;
        this.popElapsedTime = popElapsedTime;
    }

    public ServeAdDisplayData(ServeAdDisplayData other) {
        this(other.entry, other.media, other.loadSkipReason, other.fetchElapsedTime, other.popElapsedTime);
    }

    public ServeAdDisplayData() {
        // Starting placeholder. Both times are unset, so hasFetchTime is false and the ad can
        // never count as expired.
        this(null, null, "initializing", Long.MAX_VALUE, Long.MAX_VALUE);
    }

    public ServeAdDisplayData(String loadSkipReason) {
        // Placeholder for a known failure. The fetch time stays unset so it never expires, but the
        // pop time is stamped now, so pop-based timing starts from when this placeholder was made.
        this(null, null, loadSkipReason, Long.MAX_VALUE, TimeProvider.elapsedRealtime());
    }

    public ServeAdFetchEntry getEntry() {
        return entry;
    }

    public WebMedia<?> getMedia() {
        return media;
    }

    public String getSkipReason() {
        // Checks run in a fixed order, and the first one that fails supplies the reason. Example:
        // with no explicit reason, an entry and media present, and media fully loaded but hasError
        // true, the result is "no ad to display (media error <text>)". The method returns null
        // only when every check passes.
        if (loadSkipReason != null)
            return String.format("no ad to display (%s)", loadSkipReason);
        else if (entry == null)
            return String.format("no ad to display (%s)", "no data");
        else if (media == null)
            return String.format("no ad to display (%s)", "no media");
        else if (!media.isCompletelyLoaded() || media.hasError() || media.getMedia() == null) {
            // In this branch a media error is reported ahead of plain "not ready".
            if (media.hasError())
                return String.format("no ad to display (%s)", "media error " + media.getErrorText());
            return String.format("no ad to display (%s)", "media not ready");
        }
        return null;
    }

    public boolean isLoadComplete() {
        // A missing entry or missing media counts as complete because there is nothing left to
        // wait for. Only present media that is still loading returns false.
        if (entry != null && media != null) {
            if (!media.isLoadComplete()) return false;
        }
        return true;
    }

    public boolean hasFetchTime() {
        // Long.MAX_VALUE means the fetch time was never set.
        return fetchElapsedTime < Long.MAX_VALUE;
    }

    public long getFetchElapsed() {
        return TimeProvider.elapsedDiff(fetchElapsedTime);
    }

    public long getPopElapsed() {
        return TimeProvider.elapsedDiff(popElapsedTime);
    }

    public String getLoadSkipReason() {
        return loadSkipReason;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Requires the exact class, so a subclass instance is never equal to this one.
        if (obj == null || ServeAdDisplayData.class != obj.getClass())
            return false;
        ServeAdDisplayData that = (ServeAdDisplayData) obj;
        return this.popElapsedTime == that.popElapsedTime &&
                this.fetchElapsedTime == that.fetchElapsedTime &&
                Objects.equal(this.entry, that.entry) &&
                Objects.equal(this.media, that.media) &&
                Objects.equal(this.loadSkipReason, that.loadSkipReason);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal objects hash the same.
        return Objects.hashCode(this.entry, this.media, this.popElapsedTime, this.fetchElapsedTime, this.loadSkipReason);
    }

    @Override
    public String toString() {
        final Objects.ToStringHelperWrapper helper = Objects.toStringHelper(this);
        helper.add("entry", entry);
        helper.add("media", media);
        helper.add("popElapsedTime", popElapsedTime);
        helper.add("fetchElapsedTime", fetchElapsedTime);
        helper.add("loadSkipReason", loadSkipReason);
        return helper.toString();
    }
}
