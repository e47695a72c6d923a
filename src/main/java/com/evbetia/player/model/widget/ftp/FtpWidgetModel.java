package com.evbetia.player.model.widget.ftp;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.UpdateHandlerBase;
import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.base.WidgetModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Slideshow of the images and videos in one FTP directory. The directory is listed on a timer,
 * the listing is kept in the content cache (and used from there when the server can't be reached
 * or the player works offline), and each listed file becomes an FtpMedia item that downloads
 * itself.
 */
public class FtpWidgetModel extends WidgetModel<FtpWidgetModel> {

    public static final String SORT_BY_DATE = "date";

    @Expose
    public String host;
    @Expose
    public String user;
    @Expose
    public String password;
    @Expose
    public String directory;
    /**
     * "name" (ascending, the default) or "date" (newest first).
     */
    @Expose
    public String sortBy;
    /**
     * Seconds an image is shown; videos play for their own length.
     */
    @Expose
    public int itemDuration = 10;
    /**
     * Minutes between listings.
     */
    @Expose
    public int reloadInterval = 5;
    @Expose
    public float soundVolume = 0.9f;
    @Expose
    public boolean isLoopEnabled = true;
    /**
     * When on, the files play once and the creative then moves on, instead of looping for the
     * creative's duration.
     */
    @Expose
    public boolean autoAdjustCreativeDuration;

    FtpConnectionInfo connInfo;
    FtpService ftpService;
    String listCacheName;
    FtpMediaCollection media;
    /**
     * Ids of the entries shown, in order; null until the first listing is applied.
     */
    List<String> entryIds;

    @Override
    public void init(int order) {
        super.init(order);

        if (getUpdateHandler() == null) {
            connInfo = new FtpConnectionInfo(host, user, password, directory);
            ftpService = new FtpService(appContext);
            String connName = HttpBinaryUpdateHandler.createCacheName(connInfo.id);
            listCacheName = "ftp." + connName + ".json";
            // e.g. 10 s gives 10000 ms per image
            media = new FtpMediaCollection(getDisplayName(), "ftp/" + connName + "/", getOrder(), itemDuration * 1000);
            media.setSatisfyLoadCompleteCount(2);
            media.init(getOrder());

            setUpdateHandler(new FtpListUpdateHandler(this));
            // e.g. 5 minutes gives 300000 ms
            setUpdateInterval(reloadInterval * 60 * 1000);
        }
    }

    /**
     * Sorts the listing and keeps the images and videos. The media collection is replaced, and an
     * update dispatched, only when the files differ from the ones shown.
     */
    void updateEntries(List<FtpEntry> entries) {
        if (isTerminated())
            return;

        Collections.sort(entries, SORT_BY_DATE.equals(sortBy) ? FtpService.byDateComparator : FtpService.byNameComparator);
        List<FtpEntry> mediaEntries = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (FtpEntry entry : entries) {
            if (MediaType.isImageFileExtension(entry.ext) || MediaType.isVideoFileExtension(entry.ext)) {
                mediaEntries.add(entry);
                ids.add(entry.id);
            }
        }
        if (ids.equals(entryIds)) {
            if (isLogDebug()) logDebug("ftp listing not changed " + connInfo);
            return;
        }
        entryIds = ids;

        List<FtpMedia> items = new ArrayList<>();
        for (FtpEntry entry : mediaEntries) {
            FtpMedia item = MediaType.isVideoFileExtension(entry.ext)
                    ? new FtpMedia.FtpVideo(media.getLabelPrefix(), media.getCachePrefix(), connInfo, entry, ftpService, soundVolume, isLoopEnabled)
                    : new FtpMedia.FtpImage(media.getLabelPrefix(), media.getCachePrefix(), connInfo, entry, ftpService);
            item.keepAspectRatio = keepAspectRatio;
            item.setParent(this);
            item.setRoot(getRoot());
            item.markAccessed();
            items.add(item);
        }
        if (isLogDebug()) logDebug(items.size() + " media files of " + entries.size() + " files in " + connInfo);

        // Files still listed keep their item (same id, so same size and date); new ones are
        // initialized and those gone are terminated.
        // as for the Facebook and Instagram lists, the new items download at once (also while
        // the creative is preloaded, when this widget's own update is not active yet)
        media.updateMediaItems(items, true);
        media.activateUpdate();
        dispatchUpdate(258);
    }

    public WebMediaCollection getMedia() {
        return media;
    }

    public boolean isAutoAdjustCreativeDuration() {
        return autoAdjustCreativeDuration;
    }

    @Override
    public void activateUpdate() {
        if (media != null) media.activateUpdate();
        super.activateUpdate();
    }

    @Override
    public void activateUpdateIfExpired() {
        if (media != null) media.activateUpdateIfExpired();
        super.activateUpdateIfExpired();
    }

    @Override
    public void deactivateUpdate() {
        if (media != null) media.deactivateUpdate();
        super.deactivateUpdate();
    }

    /**
     * Latches true once the listing and enough media are loaded; only retryFailedDownloads clears
     * it.
     */
    @Override
    public boolean isLoadingElementsFinished() {
        if (!isLoadingChildrenFinished) {
            isLoadingChildrenFinished = hasError() || super.isLoadingElementsFinished() && media != null && media.isLoadingElementsFinished();
        }
        return isLoadingChildrenFinished;
    }

    @Override
    public void resetFailedDownloads() {
        super.resetFailedDownloads();
        if (media != null) media.resetFailedDownloads();
    }

    @Override
    public boolean retryFailedDownloads() {
        boolean result = super.retryFailedDownloads();
        if (!result && media != null)
            result = media.retryFailedDownloads();
        isLoadingChildrenFinished = isLoadingChildrenFinished && !result;
        return result;
    }

    @Override
    public boolean isCompletelyLoaded() {
        return super.isCompletelyLoaded() && media != null && media.isCompletelyLoaded();
    }

    /**
     * Once the listing is loaded without error, the media downloads are reported instead.
     */
    @Override
    public void getLoadingElements(List<ModelLoadInfo> loadingElements) {
        if (super.isLoadingElementsFinished() && media != null && !hasError()) {
            media.getLoadingElements(loadingElements);
        } else {
            super.getLoadingElements(loadingElements);
        }
    }

    @Override
    public void markAccessed() {
        super.markAccessed();
        if (media != null) media.markAccessed();
    }

    @Override
    public synchronized void terminate() {
        super.terminate();
        if (media != null) media.terminate();
    }

    /**
     * Lists the directory through FtpService and stores the listing as JSON in the cache. If the
     * server fails, or the player works offline, the cached listing is used.
     */
    static class FtpListUpdateHandler extends UpdateHandlerBase<FtpWidgetModel> {

        FtpListUpdateHandler(FtpWidgetModel model) {
            super(model, model.listCacheName);
        }

        @Override
        protected void performUpdate() {
            if (!isInUpdate.compareAndSet(false, true)) {
                if (isLogDebug()) logDebug("performUpdate - an update is already running, skip");
                return;
            }
            try {
                FtpWidgetModel model = getModel();
                IContentCacheManager cacheManager = getCacheManager();
                String listing;
                if (getAppContext().getSharedStore().isWorkingOffline()) {
                    listing = cacheManager.getCachedString(getCacheName());
                    if (listing == null) {
                        dispatchNoOfflineDataWarning(model.connInfo.toString());
                        return;
                    }
                } else {
                    try {
                        listing = model.ftpService.listAsJson(model.connInfo);
                        cacheManager.store(getCacheName(), listing);
                        setDownloadFailed(false);
                    } catch (Exception e) {
                        setDownloadFailed(true);
                        listing = cacheManager.getCachedString(getCacheName());
                        if (listing == null) {
                            dispatchFailure("Error listing FTP directory and no cached listing found for " + model.connInfo, e);
                            return;
                        }
                        dispatchWarning("error listing FTP directory, using cache for " + model.connInfo, e);
                    }
                }
                setErrorText(null);
                model.updateEntries(model.ftpService.fromJson(listing));
                setLoadComplete(true);
            } catch (Exception e) {
                dispatchFailure("Unexpected error while updating FTP listing", e);
            } finally {
                isInUpdate.set(false);
            }
        }

        @Override
        protected String getItemInfo() {
            return getModel().connInfo.toString();
        }

        @Override
        public void markAccessed() {
            getCacheManager().setAccessTimestamp(getCacheName());
        }
    }
}
