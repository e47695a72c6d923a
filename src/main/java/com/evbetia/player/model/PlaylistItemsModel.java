/*
 * Holds one playlist's item list, its key and a channel time, and passes every lifecycle call on
 * to those items. Gson fills the exposed fields, and setupPlaylist then hands the screen model and
 * playlist key to each item. Items are reached through a read-only view that is built lazily and
 * rebuilt after mergeFromOld. mergeFromOld keeps old item instances whose content did not change
 * and terminates the rest. Load status is cached in the inherited isLoadingChildrenFinished flag,
 * which retryFailedDownloads clears.
 */
package com.evbetia.player.model;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;

public class PlaylistItemsModel extends ModelElement<PlaylistItemsModel> {

    /**
     * Channel time in minutes; getChannelTime converts it to milliseconds.
     */
    @Expose
    private int channelTime = 0;
    @Expose
    private List<PlaylistItem<?>> playlistItems;
    @Expose
    private String playlistKey;
    /**
     * Lazily built read-only view over playlistItems; cleared by mergeFromOld so the next
     * getPlaylistItems wraps the list again.
     */
    private List<PlaylistItem<?>> immutablePlaylistItems;

    /**
     * Tracks failed downloads across the child items for the reset, retry and completeness checks
     * below.
     */
    IUpdateHandler.ListDownloadRetry chidlrenRetry = new IUpdateHandler.ListDownloadRetry();

    public PlaylistItemsModel() {
        setUpdateHandler(new NotifyUpdateHandler<>(this));
    }

    /**
     * Minutes to milliseconds, e.g. a channelTime of 5 returns 300000.
     */
    public long getChannelTime() {
        return channelTime * 60000;
    }

    public void setupPlaylist(ScreenModel screenModel) {
        for (PlaylistItem<?> item : getPlaylistItems()) {
            item.setup(screenModel, playlistKey);
        }
    }

    /**
     * Items are numbered from pos upward, so with pos 4 and three items they get 4, 5 and 6. An
     * empty list sets an error text, and the loop then does nothing.
     */
    @Override
    public void init(int pos) {
        super.init(pos);
        if (getPlaylistItems().size() == 0) {
            setErrorText("no items to display");
        }
        int i = 0;
        for (PlaylistItem<?> item : getPlaylistItems()) {
            item.init(pos + i);
            i++;
        }
    }

    /**
     * Only this element is activated here; items are not cascaded to, unlike deactivateUpdate and
     * terminate.
     */
    @Override
    public void activateUpdate() {
        super.activateUpdate();
    }

    /**
     * Children are stopped before this element, the reverse of runUpdate's order.
     */
    @Override
    public void deactivateUpdate() {
        for (PlaylistItem<?> item : getPlaylistItems()) {
            item.deactivateUpdate();
        }
        super.deactivateUpdate();
    }

    @Override
    public void terminate() {
        for (PlaylistItem<?> item : getPlaylistItems()) {
            item.terminate();
        }
        super.terminate();
    }

    @Override
    public void runUpdate() {
        super.runUpdate();
        for (PlaylistItem<?> item : getPlaylistItems()) {
            item.runUpdate();
        }
    }

    /**
     * Items are preloaded at 0, 1, 2 and so on from their list index, whatever pos is; pos only
     * reaches the superclass.
     */
    @Override
    public void preload(int pos) {
        super.preload(pos);
        int i = 0;
        for (PlaylistItem<?> item : getPlaylistItems()) {
            item.preload(i++);
        }
    }

    /**
     * Once every item has reported finished, the flag is stored and later calls skip the loop.
     * While this element's own load is incomplete, no items are checked.
     */
    @Override
    public boolean isLoadingElementsFinished() {
        boolean isFinished = isLoadComplete();
        if (isFinished && !isLoadingChildrenFinished) {
            for (PlaylistItem<?> item : getPlaylistItems()) {
                if (!item.isLoadingElementsFinished()) {
                    isFinished = false;
                    break;
                }
            }
            return isLoadingChildrenFinished = isFinished;
        }
        return isFinished;
    }

    @Override
    public void resetFailedDownloads() {
        chidlrenRetry.resetFailedDownloads(getPlaylistItems());
    }

    /**
     * Clearing the flag makes the next isLoadingElementsFinished poll the items again after a
     * retry starts.
     */
    @Override
    public boolean retryFailedDownloads() {
        if (chidlrenRetry.retryFailedDownloads(getPlaylistItems())) {
            isLoadingChildrenFinished = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean isCompletelyLoaded() {
        return super.isCompletelyLoaded()
                && chidlrenRetry.isLoadChildrenComplete(getPlaylistItems());
    }

    @Override
    public void getLoadingElements(List<ModelLoadInfo> result) {
        for (PlaylistItem<?> item : getPlaylistItems()) {
            item.getLoadingElements(result);
        }
    }

    /**
     * Returns an empty list rather than null when no items were deserialized.
     */
    public List<PlaylistItem<?>> getPlaylistItems() {
        if (playlistItems != null) {
            if (immutablePlaylistItems == null) {
                immutablePlaylistItems = Collections.unmodifiableList(playlistItems);
            }
            return immutablePlaylistItems;
        } else {
            return Collections.emptyList();
        }
    }

    public String getPlaylistKey() {
        return playlistKey;
    }

    /**
     * Called on the freshly loaded model with the previous one. Items are matched by item id. An
     * old item that changed, or has no counterpart, is deactivated and terminated. An unchanged
     * old instance replaces the new one in place, so its loaded state carries over.
     */
    public void mergeFromOld(PlaylistItemsModel oldModel) {
        if (oldModel != null && oldModel.playlistItems != null) {
            // Keyed by item id over this model's new items; if two items share an id, the later
            // one wins.
            Map<String, PlaylistItem<?>> oldItemsMap = new HashMap<>(playlistItems.size());
            Map<String, PlaylistItem<?>> unchangedItemsMap = new HashMap<>(oldModel.playlistItems.size());
            Set<String> modifiedKeys = new HashSet<>();

            for (PlaylistItem<?> item : playlistItems) {
                oldItemsMap.put(item.getItemId(), item);
            }
            for (PlaylistItem item : oldModel.playlistItems) {
                PlaylistItem oldItem = oldItemsMap.get(item.getItemId());
                if (oldItem != null) {
                    if (oldItem.modified(item)) {
                        boolean softUpgrade = oldItem.contentModified(item);
                        if (!softUpgrade
                                && !AppContext.TEST_FORCE_RELOAD_SCREEN) {
                            item.deactivateUpdate();
                            item.terminate();
                        } else {
                            item.deactivateUpdate();
                            item.terminate();
                        }
                        // The id is remembered so the logging pass below can tell a changed item
                        // from an added one.
                        modifiedKeys.add(oldItem.getItemId());
                    } else {
                        unchangedItemsMap.put(item.getItemId(), item);
                    }
                } else {
                    if (isLogDebug()) {
                        logDebug("PLAYLIST item removed " + item.getType() + " " + item.getLogCreativeKey());
                    }
                    item.deactivateUpdate();
                    item.terminate();
                }
            }
            // Walks the new list in its own order, so positions come from the new model even when
            // old instances are reused.
            for (int i = 0; i < playlistItems.size(); i++) {
                PlaylistItem item = playlistItems.get(i);
                PlaylistItem old = unchangedItemsMap.get(item.getItemId());
                if (old != null) {
                    playlistItems.set(i, old);
                    if (isLogDebug()) {
                        logDebug("PLAYLIST item unchanged " + old.getType() + " " + old.getLogCreativeKey());
                    }
                } else {
                    if (isLogDebug()) {
                        if (modifiedKeys.contains(item.getItemId())) {
                            logDebug("PLAYLIST item changed " + item.getType() + " " + item.getLogCreativeKey());
                        } else {
                            logDebug("PLAYLIST item added " + item.getType() + " " + item.getLogCreativeKey());
                        }
                    }
                }
            }
        } else {
            // With no old model, every item counts as created and is only logged.
            if (isLogDebug()) {
                for (int i = 0; i < playlistItems.size(); i++) {
                    logDebug("PLAYLIST created " + playlistItems.get(i).getType() + " " + playlistItems.get(i).getLogCreativeKey());
                }
            }
        }
        immutablePlaylistItems = null;
    }

    /**
     * Returns false for the same instance and true for a null argument. Otherwise it compares key,
     * channel time, item count and then each item pairwise by position, so a pure reordering also
     * counts as modified.
     */
    public boolean modified(PlaylistItemsModel newModel) {
        if (this == newModel) {
            return false;
        }

        if (newModel == null || !ObjectUtils.equals(playlistKey, newModel.playlistKey)) {
            return true;
        }

        if (channelTime != newModel.channelTime) {
            return true;
        }

        if (getPlaylistItems().size() != newModel.getPlaylistItems().size()) {
            return true;
        }

        for (int i = 0; i < getPlaylistItems().size(); i++) {
            if (getPlaylistItems().get(i).modified(newModel.getPlaylistItems().get(i))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each item adds its own entries to the shared snapshot.
     */
    @Override
    public void getDownloadStatus(DownloadStatusSnapshot status) {
        for (PlaylistItem<?> item : getPlaylistItems()) {
            item.getDownloadStatus(status);
        }
    }
}
