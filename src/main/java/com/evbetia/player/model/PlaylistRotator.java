/*
 * Picks the next item to play across several playlists, sharing play time by each playlist's
 * channel time. One PlaylistItemRotator is built per playlist in list order. nextItem gives the
 * turn to the first playlist whose timeslot is underrun at the running totalPlayTime, falling back
 * to the first playlist. Callers report elapsed time through addPlayTime, which updates both the
 * total and the chosen rotator. The round-finished state is taken only from the first playlist.
 */
package com.evbetia.player.model;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.PlaylistItemTrigger;
import com.evbetia.player.model.item.PlaylistItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaylistRotator {
    private List<PlaylistItemRotator> items = new ArrayList<PlaylistItemRotator>();
    PlaylistItemRotator currentItem;
    /**
     * Breakpoint interval in milliseconds, copied once from the model.
     */
    final long breakpointInterval;
    /**
     * Sum of all playlists' channel times in milliseconds; 0 when there is a single playlist.
     */
    final long totalChannelTime;
    boolean roundFinished = false;
    long totalPlayTime = 0;
    private PlaylistItemTrigger playlistItemTrigger = null;

    public PlaylistRotator(PlaylistModel model) {
        this.breakpointInterval = model.getBreakpointInterval();
        List<PlaylistItemsModel> playlists = model.getPlaylists();
        AppContext.logger().debug(this, "init from " + playlists.size() + " items");
        long totalChannelTime = 0;
        // With two playlists of 5 and 10 minutes the total is 300000 + 600000 = 900000.
        if (playlists.size() > 1) {
            for (PlaylistItemsModel playlist : playlists) {
                totalChannelTime += playlist.getChannelTime();
            }
        }
        this.totalChannelTime = totalChannelTime;
        for (int i = 0; i < playlists.size(); i++) {
            items.add(new PlaylistItemRotator(i, playlists.get(i), totalChannelTime));
        }
    }
    public void reset() {
        roundFinished = false;
        totalPlayTime = 0;
        currentItem = null;
        for (PlaylistItemRotator item : items) {
            item.reset();
        }
    }
    public long getTotalPlayTime() {
        return totalPlayTime;
    }
    public long getTotalChannelTime() {
        return totalChannelTime;
    }
    public void skipBackward() {
        if (!items.isEmpty()) {
            items.get(0).skipBackward();
        }
    }
    /**
     * Logs an error and clears the current item when there are no playlists.
     */
    public void nextItem() {
        if (items.isEmpty()) {
            AppContext.logger().error(this, "List<PlaylistItemRotator> items is EMPTY");
            currentItem = null;
            return;
        }
        roundFinished = false;
        if (items.size() > 1) {
            PlaylistItemRotator current = null;
            for (PlaylistItemRotator it : items) {
                // The list order sets priority: the first underrun playlist that yields a non-null
                // item wins.
                if (it.isTimeslotUnderrun(totalPlayTime)) {
                    boolean skipped = it.isSkipped();
                    it.nextItem();
                    if (it.getItem() != null) {
                        if (skipped) {
                            // A previously skipped playlist has its play time set to totalPlayTime
                            // times its channel time slot, e.g. 600000 × 0.5 = 300000.
                            it.setPlayTime((long) (totalPlayTime * it.getChannelTimeSlot()));
                        }
                        current = it;
                        break;
                    }
                }
            }
            // When no playlist is underrun or has an item, the first playlist plays.
            if (current == null) {
                current = items.get(0);
                current.nextItem();
            }
            currentItem = current; 
        } else {
            currentItem = items.get(0);
            currentItem.nextItem();
        }
        // roundFinished only becomes true when the first playlist is current and reports its round
        // done.
        if (currentItem == items.get(0)) {
            roundFinished = currentItem.isRoundFinished();
        }
    }
    
    /**
     * The first playlist rotator that accepts the keys becomes current; on false the current item
     * is left unchanged.
     */
    public boolean seekTo(String playlistKey, String itemKey) {
        for (PlaylistItemRotator it: items) {
            if (it.seekTo(playlistKey, itemKey)) {
                currentItem = it;
                return true;
            }
        }
        return false;
    }

    public PlaylistItem<?> getItem() {
        PlaylistItemRotator currentItem = this.currentItem;
        return currentItem != null ? currentItem.getItem() : null;
    }
    
    public PlaylistItemRotator getItemRotator() {
        return currentItem;
    }
    /**
     * If the total is 43200001 before adding 10000, it is halved to 21600000 and then becomes
     * 21610000.
     */
    public void addPlayTime(long millis, PlaylistItemRotator item) {
        // keep the counters bounded after twelve hours of play time
        if (totalPlayTime > 43200000L) {
            halvePlayTime();
        }
        totalPlayTime += millis;
        if (item != null) {
            item.addPlayTime(millis);
        }
    }
    
    /**
     * Halving the total and every rotator together keeps their ratios, so timeslot shares are
     * unchanged.
     */
    public void halvePlayTime() {
        totalPlayTime /= 2;
        for (PlaylistItemRotator item : items) {
            item.halvePlayTime();
        }
    }
    
    public boolean isRoundFinished() {
        return roundFinished;
    }

    public long getBreakpointInterval() {
        return breakpointInterval;
    }

    public List<PlaylistItemRotator> getRotatorItems() {
        return Collections.unmodifiableList(items);
    }

    public PlaylistItemTrigger getPlaylistItemTrigger() {
        return playlistItemTrigger;
    }

    public void setPlaylistItemTrigger(final PlaylistItemTrigger playlistItemTrigger) {
        this.playlistItemTrigger = playlistItemTrigger;
        for (PlaylistItemRotator item : items) {
            item.setPlaylistItemTrigger(playlistItemTrigger);
        }
    }

    public String getItemsLog() {
        StringBuilder sb = new StringBuilder();
        for (PlaylistItemRotator item : items) {
            item.logItems(sb);
        }
        return sb.toString();
    }

}
