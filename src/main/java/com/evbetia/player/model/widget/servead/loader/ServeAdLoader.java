/*
 * Loads one ad slot for a screen as a model list of three children. A fetch element asks the
 * provider which ad to show, a prefetch element refreshes a list of upcoming ad media every hour,
 * and a media collection caches those images and videos. A finished fetch is parsed, and its first
 * entry becomes the current ad, reusing prefetched media by URL or creating new media. The display
 * side calls popCurrentAd, which hands out the ad and, once its media has loaded, clears it and
 * schedules the next fetch. After construction, currentAd, fetchElapsedTime and the scheduled flag
 * are changed only while holding updateSync, because download threads, the scheduled task and
 * callers all touch them.
 */
package com.evbetia.player.model.widget.servead.loader;

import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ScreenModel;
import com.evbetia.player.model.base.InternalElement;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.collection.ModelList;
import com.evbetia.player.model.update.Http;
import com.evbetia.player.model.update.HttpSource;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.base.WebMedia;
import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.servead.ServeAdDisplayData;
import com.evbetia.player.model.widget.servead.data.ServeAdFetchEntry;
import com.evbetia.player.model.widget.servead.data.ServeAdPrefetchEntry;
import com.evbetia.player.model.widget.servead.data.ServeAdProviderData;
import com.evbetia.player.model.widget.servead.provider.ServeAdFetchProvider;
import com.evbetia.player.model.widget.servead.provider.ServeAdPrefetchProvider;
import com.evbetia.player.model.widget.servead.provider.ServeAdProvider;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.TimeProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang3.StringUtils;

public class ServeAdLoader extends ModelList<ServeAdLoader> {
    /**
     * The slot size passed to the providers when they build the fetch and prefetch sources.
     */
    private final Rect adRect;

    /**
     * Sends one impression hit off the caller's thread. Every failure, whether a reply other than
     * 200 or any exception, is reported as a screen warning and never escapes run.
     */
    static class ImpressionTask implements Runnable {
        final ServeAdLoader adLoader;
        final CharSequence impressionUrl;

        public ImpressionTask(ServeAdLoader adLoader, String impressionUrl) {
            TimeProvider.currentTimeMillis();
            this.impressionUrl = impressionUrl;
            this.adLoader = adLoader;
        }

        public void run() {
            try {
                final CharSequence sourceUrl = impressionUrl;

                adLoader.getAppContext().getLogger().debug(this, "hitting impression " + sourceUrl);
                Http.HttpResponse response = Http.hit(adLoader.screen.getAppContext(), sourceUrl);
                if (response.responseCode != 200) {
                    adLoader.screen.dispatchWarning(String.format("Impression submit responded with HTTP %d %s", response.responseCode, response.responseMessage),
                            new Exception("impression skipped"));
                }
            } catch (Exception e) {
                adLoader.screen.dispatchWarning("Impression submit error " + e.getMessage(), e);
            }
        }
    }

    /**
     * Milliseconds since the scheduled task last started a fetch; fetchElapsedTime holds
     * Long.MAX_VALUE until that first happens.
     */
    public long getFetchElapsed() {
        return TimeProvider.elapsedDiff(fetchElapsedTime);
    }

    public static class AdLoadData {


        ServeAdFetchEntry entry;
        WebMedia<?> media;
        private String skipReason;

        /**
         * An empty slot, with no entry or no media, counts as complete, so popCurrentAd clears it
         * and schedules the next fetch.
         */
        public boolean isLoadComplete() {
            // only an ad whose media is still loading is incomplete
            if (entry != null && media != null && !media.isLoadComplete())
                return false;

            return true;
        }
    }

    final ScreenModel screen;
    final ServeAdProviderData providerData;
    final ServeAdFetchProvider fetchProvider;
    final ServeAdPrefetchProvider prefetchProvider;
    final InternalElement prefetch, fetch;
    final WebMediaCollection media;
    /**
     * Shared by the handler cache names, the media collection's cache and every media item created
     * here.
     */
    final String cachePrefix = "serveAd/";
    final ServeAdProvider serveAdProvider = new ServeAdProvider();
    final ServeAdLoadHandlers.ServeAdScheduledFetchTask scheduledFetch = new ServeAdLoadHandlers.ServeAdScheduledFetchTask(this);
    /**
     * Guards currentAd, fetchElapsedTime and the scheduled task's flag; the handlers and the
     * scheduled task lock it through this loader.
     */
    public final Object updateSync = new Object();
    /**
     * Its fields are overwritten in place; the object itself is never replaced.
     */
    AdLoadData currentAd = new AdLoadData();

    long fetchElapsedTime = Long.MAX_VALUE;

    public ServeAdLoader(ScreenModel screen, ServeAdProviderData providerData, Rect adRect) throws Exception {
        // The label is built before the null check because super must come first; getDisplayLabel
        // accepts null.
        super(screen, getDisplayLabel(providerData));

        this.screen = screen;
        this.adRect = adRect;

        if (providerData == null)
            throw new Exception("null provider data");

        this.providerData = providerData;

        final String label = getDisplayLabel(providerData);
        // The collection's cache prefix becomes serveAd/.media, and its order comes one after this
        // loader's.
        this.media = new WebMediaCollection(label + ".media", cachePrefix + ".media", getOrder() + 1, 10000) {
            @Override
            public String getDisplayName() {
                return super.getLabelPrefix();
            }
        };
        this.fetch = new InternalElement(label + ".fetch");
        this.prefetch = new InternalElement(label + ".prefetch");
        addModels(fetch, prefetch, media);

        // Providers exist only when the data configures them, and prefetch is set up only
        // alongside a fetch. With no fetch, neither element gets a handler here and the slot
        // starts with a skip reason.
        this.fetchProvider = providerData.hasFetch() ? serveAdProvider.getFetch(providerData) : null;
        this.prefetchProvider = providerData.hasPrefetch() ? serveAdProvider.getPrefetch(providerData) : null;
        if (providerData.hasFetch()) {
            setupFetch(providerData);

            if (prefetchProvider != null) {
                setupPrefetch(providerData);
            }
        } else {
            currentAd.skipReason = "no provider fetch configured";
        }
    }

    /**
     * Example: vendor label Foo gives Ad.Foo, while null data or a null vendor gives Ad (empty).
     */
    static String getDisplayLabel(ServeAdProviderData pd) {
        return "Ad" + (pd != null && pd.vendor != null ?
                "." + pd.vendor.getLabel() :
                " (empty)");
    }


    /**
     * 60 * 60 * 1000 ms, that is one hour between prefetch refreshes.
     */
    private final static int PREFETCH_DEF_INTERVAL = 60 * 60 * 1000;

    private void setupFetch(final ServeAdProviderData providerData) throws Exception {
        final HttpSource fetchHttp = fetchProvider.getFetchSource(providerData, adRect);

        if (fetchHttp != null) {
            ServeAdLoadHandlers.ServeAdFetchHandler downloadHandler = new ServeAdLoadHandlers.ServeAdFetchHandler(this, fetch, fetchHttp, "fetch");
            // The cache is prohibited so that every fetch asks the provider again instead of
            // reusing an earlier answer.
            downloadHandler.setProhibitCache(true);
            fetch.setUpdateHandler(downloadHandler);
        } else {
            parent.dispatchWarning("no fetch source", null);
        }

        // Without a download handler the element still gets a notify handler, so fetch always ends
        // up with an update handler.
        if (fetch.getUpdateHandler() == null) {
            fetch.setNotifyUpdateHandler();
        }
    }

    private void setupPrefetch(ServeAdProviderData providerData) throws Exception {
        if (providerData != null && providerData.hasPrefetch()) {
            final HttpSource prefetchHttp = prefetchProvider.getPrefetchSource(providerData, adRect);

            if (prefetchHttp != null) {

                HttpUpdateHandler<InternalElement> downloadHandler = new ServeAdLoadHandlers.ServeAdPrefetchHandler(this, prefetch, prefetchHttp, "prefetch");
                prefetch.setUpdateHandler(downloadHandler);
                downloadHandler.setUpdateInterval(PREFETCH_DEF_INTERVAL);
            } else {
                parent.dispatchWarning("no prefetch source proto=" + providerData.prefetchProtocol + " params=" + providerData.prefetchParams, null);
            }
        } else {
            parent.dispatchWarning("no prefetch params", null);
        }

        // As in setupFetch, a missing source or missing params still leave prefetch with a notify
        // handler.
        if (prefetch.getUpdateHandler() == null) {
            prefetch.setNotifyUpdateHandler();
        }
    }

    public ServeAdDisplayData popCurrentAd() {
        synchronized (updateSync) {

            if (currentAd.entry != null && currentAd.media != null) {
                // Entry durations are in milliseconds and the timeline takes seconds, so 15000
                // becomes 15.0.
                currentAd.media.setTimelineDuration(currentAd.entry.getDuration() / 1000f);
            }

            // The result is built before the completeness check, so an ad that is still loading is
            // reported yet kept for the next call.
            final ServeAdDisplayData result = new ServeAdDisplayData(
                    currentAd.entry,
                    currentAd.media,
                    currentAd.skipReason,
                    fetchElapsedTime, TimeProvider.elapsedRealtime());


            // while the ad is still loading, keep it as the current ad
            if (!currentAd.isLoadComplete()) {
                return result;
            }

            if (isLogTrace())
                logTrace("popCurrentAd " + ToStringBuilder.reflectionToString(result) + " getSkipReason=" + result.getSkipReason());

            // A complete ad, or an empty slot holding only a skip reason, is handed out once and
            // then cleared.
            updateCurrentAd(null);

            // schedule fetching of the next ad via the provider
            if (!scheduledFetch.isScheduled()) {
                final int MinFetchInterval = 10 * 1000;
                // Example: if the last scheduled fetch began 25 s ago, the next one starts at
                // once; if it began only 4 s ago, the next waits a full 10 s, not the remaining 6.
                // scheduleIn checks the flag again under the same lock.
                int interval = getFetchElapsed() > MinFetchInterval ? 0 : MinFetchInterval;
                if (isLogTrace())
                    logTrace("scheduling fetch in " + interval + " ms");

                scheduledFetch.scheduleIn(interval);
            }

            return result;
        }
    }

    public void hitImpression(ServeAdFetchEntry entry) {
        // Runs on the update manager so the caller does not wait on the HTTP request.
        final ImpressionTask imp = new ImpressionTask(this, entry.getImpressionUrl());

        getAppContext().getUpdateManager().execute(imp);
    }

    @Override
    public void init(int order) {
        // Repeated calls are ignored, and the notify handler is set before the base init runs.
        if (isInitialized())
            return;

        setNotifyUpdateHandler();

        super.init(order);

    }

    @Override
    public void terminate() {
        super.terminate();
    }


    void setSkipReason(String errorText) {
        synchronized (updateSync) {
            // updateCurrentAd resets skipReason to null, so the reason must be written after it.
            updateCurrentAd(null);
            currentAd.skipReason = errorText;
            setErrorText(errorText);
        }
    }


    /**
     * Resets entry, media and skip reason first, so a null entry just empties the slot. For a real
     * entry it throws IllegalArgumentException on a blank media URL or on a type that is neither
     * image nor video, leaving the entry set but media null. Media already in the collection under
     * that URL is reused when it is an image or video; otherwise new media replaces it in the
     * collection and starts loading.
     */
    void updateCurrentAd(ServeAdFetchEntry entry) throws IllegalArgumentException {
        synchronized (updateSync) {
            currentAd.entry = entry;
            currentAd.skipReason = null;

            currentAd.media = null;

            if (entry != null) {
                final String mediaUrl = entry.getMediaUrl();
                if (StringUtils.isBlank(mediaUrl)) {
                    throw new IllegalArgumentException("media url is empty");
                }
                final MediaType mediaType = entry.getMediaType();


                if (!mediaType.isImageOrVideo()) {
                    throw new IllegalArgumentException("media type is not supported");
                }

                boolean prefetched;
                WebMedia<?> media = (WebMedia<?>) this.media.getItemByUrl(mediaUrl);

                prefetched = media != null;
                if (!(prefetched && media.getMediaType().isImageOrVideo())) {
                    media = WebMedia.createMedia(getDisplayName() + " " + mediaUrl, mediaUrl, mediaType, cachePrefix);
                    this.media.replaceMediaItem(media);
                    initMedia(media);

                    // Only a URL absent from the collection triggers a prefetch refresh, and only
                    // when the previous prefetch has finished; a replaced item of the wrong type
                    // does not trigger one.
                    if (!prefetched) {
                        // the ad media is not in the prefetched list yet, refresh the prefetch
                        if (prefetch.isLoadComplete()) {
                            logTrace("fetched ad media is not prefetched, triggerring prefetch");
                            prefetch.runUpdate();
                        }
                    }
                }

                currentAd.media = media;

                if (isLogDebug())
                    logDebug("new ad entry " + media.getDisplayLabel());
                else if (isLogTrace())
                    logDebug("new ad entry " + media.getDisplayLabel() + " " + ToStringBuilder.reflectionToString(entry));
            }
        }
    }

    void onFetchComplete(String text) {
        synchronized (updateSync) {
            if (fetchProvider == null) return;

            // Cleared first so that a parse failure or an empty result never leaves the previous
            // ad in place.
            updateCurrentAd(null);

            List<ServeAdFetchEntry> entries;


            try {
                entries = fetchProvider.parseFetchResult(text, providerData);
                if (!entries.isEmpty()) {
                    // Only the first parsed entry is used.
                    updateCurrentAd(entries.get(0));

                    if (isLogTrace())
                        logTrace("onFetchComplete: got ad " + currentAd.entry.getDuration() + "ms " + currentAd.entry.getMediaUrl());

                } else {
                    currentAd.skipReason = "no ad available";

                    if (isLogTrace())
                        logTrace("onFetchComplete: no fetch entries");
                    return;
                }
            } catch (Exception e) {
                String errorMsg = e.getMessage();
                if (errorMsg == null)
                    errorMsg = e.toString();

                // updateCurrentAd may have thrown after storing the entry, so the slot is cleared
                // again before the error message becomes the skip reason.
                updateCurrentAd(null);
                currentAd.skipReason = errorMsg;
                return;
            }
        }
    }

    void onPrefetchComplete(String text) throws UpdateException {
        synchronized (updateSync) {
            if (prefetchProvider == null) return;
            final List<ServeAdPrefetchEntry> entries;

            try {

                entries = prefetchProvider.parsePrefetchResult(text, providerData);
                updatePrefetchMedia(entries);

            } catch (Exception e) {
                // Wrapped so that the prefetch handler sees the parse failure as a failed update.
                throw new UpdateException(e);
            }
        }
    }


    /**
     * adds media items for prefetch entries whose url is not in the media collection yet
     */
    private void updatePrefetchMedia(List<ServeAdPrefetchEntry> entries) {
        final Map<String, WebMedia<?>> items = (Map) this.media.copyItemsByUrl();
        // updateMediaItems keeps only the items it is given, so the ones there (prefetched or the
        // fetched ad's) are passed with the new ones
        List<WebMedia<?>> addItems = new ArrayList<>(items.values());

        // A failing entry does not stop the others, and only the last failure is reported, as a
        // single warning.
        Exception lastFailure = null;
        for (ServeAdPrefetchEntry entry : entries) {
            try {
                final String mediaUrl = entry.getMediaUrl();
                if (!items.containsKey(mediaUrl)) {

                    addItems.add(createAdMedia(media.getDisplayName() + ".prefetch ", mediaUrl, entry.getMediaType()));
                }
            } catch (Exception e) {
                lastFailure = e;
            }
        }
        if (lastFailure != null) {
            dispatchWarning("prefetch error", lastFailure);
        }

        media.updateMediaItems(addItems, true);
        // The new items are downloaded right away only while the screen is updating and this
        // loader is not terminated.
        if (screen.isUpdateActive() && !isTerminated()) {
            media.runItemsUpdate();
        }

    }

    WebMedia<?> createAdMedia(String labelPrefix, String mediaUrl, MediaType mediaType) {
        // The label joins the vendor label and the file name from the URL, shortened in the middle
        // to 22 characters, so a URL ending in banner.jpg gives the vendor label followed by
        // banner.jpg.
        return WebMedia.createMedia(Strings.ellipsisMiddle(providerData.vendor.getLabel() + " " + FilenameUtils.getName(mediaUrl), 22), mediaUrl, mediaType, cachePrefix);
    }


    /**
     * Marks access first. An uninitialized loader only marks the item; an initialized one also
     * initializes it at this loader's order and starts a download when nothing has loaded yet.
     */
    private void initMedia(final WebMedia<?> media) {
        media.markAccessed();
        if (isInitialized()) {
            media.init(getOrder());

            if (media.getMedia() == null) {
                media.runUpdate();
            }
        }
    }

    /**
     * Finished only when fetch and prefetch are finished and, if the current ad has media, that
     * media is finished too.
     */
    @Override
    public boolean isLoadingElementsFinished() {
        synchronized (updateSync) {
            if (!fetch.isLoadingElementsFinished() || !prefetch.isLoadingElementsFinished()) return false;

            boolean result = true;

            // also check the if ad is loaded correctly
            if (currentAd != null) {
                if (currentAd.media != null) {
                    result = currentAd.media.isLoadingElementsFinished();
                }
            }

            return result;
        }
    }

    @Override
    public void resetFailedDownloads() {
        // Retry and reset cover only the media collection, not the fetch and prefetch downloads.
        if (media != null) {
            media.resetFailedDownloads();
        }
    }

    @Override
    public boolean retryFailedDownloads() {
        if (media != null) {
            return media.retryFailedDownloads();
        } else

            return false;
    }

    /**
     * Same rule as isLoadingElementsFinished, applied to complete loading instead.
     */
    @Override
    public boolean isCompletelyLoaded() {
        synchronized (updateSync) {
            if (!fetch.isCompletelyLoaded() || !prefetch.isCompletelyLoaded()) return false;

            boolean result = true;

            // also check the if ad is loaded correctly
            if (currentAd != null) {
                if (currentAd.media != null) {
                    result = currentAd.media.isCompletelyLoaded();
                }
            }

            return result;
        }
    }

    /**
     * Access marks go only to the media collection and the prefetch element.
     */
    @Override
    public void markAccessed() {
        media.markAccessed();
        prefetch.markAccessed();
    }

    @Override
    public void getLoadingElements(List<ModelLoadInfo> loadingList) {
        super.getLoadingElements(loadingList);
    }
}
