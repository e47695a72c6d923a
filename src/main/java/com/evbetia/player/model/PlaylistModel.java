/*
 * Top-level playlist configuration: an ordered list of PlaylistItemsModel children, a breakpoint
 * interval, and social-audit items. Lifecycle calls fan out to each child, which in turn forwards
 * them to its items. The first child is treated as the main playlist. getStartItems builds a
 * PlaylistRotator to choose the first item to show, resuming from keys saved in the player store.
 * mergeFromOld carries old children over by playlist key.
 */
package com.evbetia.player.model;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.base.SocialAudit;
import com.evbetia.player.util.IListenerList;
import com.evbetia.player.util.Objects;
import com.evbetia.player.util.WeakListenerList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;

public class PlaylistModel extends ModelElement<PlaylistModel> {

    /**
     * Listeners are notified through onSkipCreative with the skipped item and a reason string.
     */
    public final IListenerList<PlaylistItem<?>, String> skipCreativeEvent = new WeakListenerList<>();
    @Expose
    String confKey;
    @Expose
    Long confModified;
    /**
     * Breakpoint interval in minutes, 3 unless the configuration sets it.
     */
    @Expose
    private Integer breakpointInterval = 3;
    @Expose
    private List<PlaylistItemsModel> playlists;

    @Expose
    private List<SocialAuditItemModel> socialAuditItems;

    /**
     * Tracks failed downloads across the child playlists.
     */
    final IUpdateHandler.ListDownloadRetry childrenRetry = new IUpdateHandler.ListDownloadRetry();

    /**
     * Cached read-only view of playlists; volatile so a reset by mergeFromOld is seen by other
     * threads reading getPlaylists.
     */
    private volatile List<PlaylistItemsModel> immutablePlaylists;

    public PlaylistModel() {
        setUpdateHandler(new NotifyUpdateHandler<>(this));
    }

    /**
     * With the default of 3 this returns 180000 milliseconds.
     */
    public long getBreakpointInterval() {
        return breakpointInterval * 60000;
    }

    public void setupPlaylist(ScreenModel screenModel) {
        for (PlaylistItemsModel items : getPlaylists()) {
            items.setupPlaylist(screenModel);
        }
    }

    /**
     * Child playlists are numbered from pos + 1, e.g. pos 0 gives 1, 2, 3. After numbering,
     * runUpdate runs at once on this element and cascades through each playlist and its items.
     */
    @Override
    public void init(int pos) {
        super.init(pos);
        if (getPlaylists().size() == 0) {
            setErrorText("no items to display");
        }
        int i = 1;
        for (PlaylistItemsModel playlists : getPlaylists()) {
            playlists.init(pos + i);
            i++;
        }

        runUpdate();
    }

    @Override
    public void preload(int pos) {
        super.preload(pos);

        //update social audit resource observers
        SocialAudit.setSocialAuditItems(getSocialAuditItems());

        // Each playlist gets its own band of positions 100000 apart: with pos 0 the second
        // playlist is preloaded at 100000.
        int i = 0;
        for (PlaylistItemsModel playlists : getPlaylists()) {
            playlists.preload(pos + i * 100000);
            i++;
        }
    }

    /**
     * Returns null when start-on-slide-ready is off or no item is found, otherwise a one-element
     * list. With resume on and a stored playlist key, the rotator seeks to the stored keys and
     * then calls nextItem to advance from there. A missing or not-allowed item resets the rotator,
     * and any item it then reports overwrites the stored keys.
     */
    public List<PlaylistItem<?>> getStartItems() {
        boolean startOnSlideReady = appContext.getSharedStore().isStartOnSlideReady();
        PlaylistItem<?> rotatorItem = null;
        if (startOnSlideReady) {
            PlaylistRotator rotator = new PlaylistRotator(this);
            if (appContext.getSharedStore().isResumePlaylist()
                    && getRecentPlaylistKey() != null) {
                rotator.seekTo(getRecentPlaylistKey(),
                        getRecentPlaylistItemKey());
                rotator.nextItem();
                rotatorItem = rotator.getItem();
                if (rotatorItem == null || !rotatorItem.isAllowedToPlay()) {
                    rotator.reset();
                    rotatorItem = rotator.getItem();
                    if(rotatorItem != null) {
                        setRecentPlaylistItem(rotatorItem.getPlaylistKey(), rotatorItem.getCreativeKey());
                    }
                }
            } else {
                rotator.nextItem();
                rotatorItem = rotator.getItem();
            }
        }
        List<PlaylistItem<?>> item = null;
        if(rotatorItem != null) {
            item = new ArrayList<PlaylistItem<?>>();
            item.add(rotatorItem);
        }
        return item;
    }

    /**
     * Reads the key saved by setRecentPlaylistItem; null when none has been stored.
     */
    public String getRecentPlaylistKey() {
        return appContext.getPlayerStore().getString("lastPlaylistKey");
    }

    public String getRecentPlaylistItemKey() {
        return appContext.getPlayerStore().getString("lastPlaylistItemKey");
    }

    /**
     * Both keys are written to the player store so a later getStartItems can resume from them.
     */
    public void setRecentPlaylistItem(String playlistKey, String itemKey) {
        appContext.getPlayerStore().putString("lastPlaylistKey", playlistKey);
        appContext.getPlayerStore().putString("lastPlaylistItemKey", itemKey);
    }

    /**
     * Unlike PlaylistItemsModel, activation here cascades to every child playlist.
     */
    @Override
    public void activateUpdate() {
        super.activateUpdate();
        for (PlaylistItemsModel playlists : getPlaylists()) {
            playlists.activateUpdate();
        }
    }


    @Override
    public void activateUpdateIfExpired() {
        super.activateUpdateIfExpired();
        for (PlaylistItemsModel playlists : getPlaylists()) {
            playlists.activateUpdateIfExpired();
        }
    }


    /**
     * Children are stopped before this element; runUpdate runs in the opposite order.
     */
    @Override
    public void deactivateUpdate() {
        for (PlaylistItemsModel playlists : getPlaylists()) {
            playlists.deactivateUpdate();
        }
        super.deactivateUpdate();
    }

    @Override
    public void terminate() {
        for (PlaylistItemsModel playlists : getPlaylists()) {
            playlists.terminate();
        }
        super.terminate();
    }

    @Override
    public void runUpdate() {
        super.runUpdate();
        for (PlaylistItemsModel playlists : getPlaylists()) {
            playlists.runUpdate();
        }
    }

    /**
     * Same caching as in PlaylistItemsModel, one level up: each child's check in turn polls its
     * own items.
     */
    @Override
    public boolean isLoadingElementsFinished() {
        boolean isFinished = isLoadComplete();
        if (isFinished && !isLoadingChildrenFinished) {
            for (PlaylistItemsModel playlists : getPlaylists()) {
                if (!playlists.isLoadingElementsFinished()) {
                    isFinished = false;
                    break;
                }
            }
            return isLoadingChildrenFinished = isFinished;
        }
        return isFinished;
    }

    @Override
    public void getLoadingElements(List<ModelLoadInfo> result) {
        for (PlaylistItemsModel children : getPlaylists()) {
            children.getLoadingElements(result);
        }
    }

    @Override
    public void resetFailedDownloads() {
        childrenRetry.resetFailedDownloads(getPlaylists());
    }

    @Override
    public boolean retryFailedDownloads() {
        if (childrenRetry.retryFailedDownloads(getPlaylists())) {
            isLoadingChildrenFinished = false;
            return true;
        }
        return false;
    }

    /**
     * Returns an empty list when no playlists were deserialized.
     */
    public List<PlaylistItemsModel> getPlaylists() {
        if (playlists != null) {
            if (immutablePlaylists == null) {
                immutablePlaylists = Collections.unmodifiableList(playlists);
            }
            return immutablePlaylists;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * The main playlist is always the first entry; null when there are none.
     */
    public String getMainPlaylistKey() {
        return playlists != null && !playlists.isEmpty() ? playlists.get(0).getPlaylistKey() : null;
    }

    public List<PlaylistItem<?>> getMainPlaylistItems() {
        PlaylistItemsModel playlist = getMainPlaylist();
        return playlist != null ? playlist.getPlaylistItems() : Collections.<PlaylistItem<?>>emptyList();
    }

    public PlaylistItemsModel getMainPlaylist() {
        return playlists != null && !playlists.isEmpty() ? playlists.get(0) : null;
    }

    /**
     * Old playlists are matched to new ones by playlist key and merged item by item. Old playlists
     * with no match are deactivated and terminated. New playlists with no old counterpart are left
     * as they are.
     */
    public void mergeFromOld(PlaylistModel oldModel) {

        if (oldModel != null && oldModel.playlists != null) {
            // Keyed by playlist key over this model's new playlists; a duplicate key keeps the
            // last one.
            Map<String, PlaylistItemsModel> oldPlaylists = new HashMap<>(playlists.size());
            for (PlaylistItemsModel old : playlists) {
                oldPlaylists.put(old.getPlaylistKey(), old);
            }
            for (PlaylistItemsModel old : oldModel.playlists) {
                PlaylistItemsModel newModel = oldPlaylists.get(old.getPlaylistKey());
                if (newModel != null) {
                    newModel.mergeFromOld(old);
                } else {
                    if (isLogDebug()) {
                        logDebug("PLAYLIST removed " + old.getPlaylistKey());
                    }
                    old.deactivateUpdate();
                    old.terminate();
                }
            }
        }
        immutablePlaylists = null;
    }

    /**
     * Reports a change on a null argument or when the main key differs. It also reports one when
     * either list is null, the playlist counts differ, the breakpoint interval differs, or any
     * playlist differs at the same position. Social-audit items and the conf fields are not
     * compared.
     */
    public boolean modified(PlaylistModel newModel) {
        if (this == newModel) {
            return false;
        }

        if (newModel == null || !ObjectUtils.equals(getMainPlaylistKey(), newModel.getMainPlaylistKey())) {
            return true;
        }
        if (playlists == null || newModel.playlists == null
                || playlists.size() != newModel.playlists.size()) {
            return true;
        }
        if (!Objects.equal(breakpointInterval, newModel.breakpointInterval)) {
            return true;
        }

        for (int i = 0; i < playlists.size(); i++) {
            if (playlists.get(i).modified(newModel.playlists.get(i))) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void getDownloadStatus(DownloadStatusSnapshot status) {
        for (PlaylistItemsModel playlists : getPlaylists()) {
            playlists.getDownloadStatus(status);
        }
    }

    public List<SocialAuditItemModel> getSocialAuditItems() {
        return socialAuditItems;
    }

    /**
     * Forwards to skipCreativeEvent listeners.
     */
    public void onSkipCreative(PlaylistItem<?> item, String reason) {
        this.skipCreativeEvent.update(item, reason);
    }
}
