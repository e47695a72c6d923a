/*
 * Picks which item of one playlist plays next. It moves forward from the current index and wraps
 * around, skipping items that may not play or that play only on events. A pending trigger item
 * comes first. When nothing can play, it falls back to an item registered for the empty-screen
 * event. It also tracks how much play time this playlist has used against its share of the channel
 * time, for a caller that splits time across several playlists.
 */
package com.evbetia.player.model;

import com.evbetia.player.app.event.PlaylistItemTrigger;
import com.evbetia.player.model.item.PlaylistItem;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PlaylistItemRotator {
    final List<PlaylistItem<?>> playlistItems;
    final long channelTime;
    final float channelTimeSlot;
    final int playlistIndex;
    PlaylistItemTrigger currentItemTrigger;
    PlaylistItemTrigger playlistItemTrigger = null;
    int currentItemIndex = -1;
    PlaylistItem<?> currentItem = null;
    boolean roundFinished = false;
    boolean skipped = false;
    public PlaylistItemRotator(int playlistIndex, PlaylistItemsModel playlist, long timeslots) {
        this.playlistItems = playlist.getPlaylistItems();
        this.channelTime = playlist.getChannelTime();
        
        // Share of channel time per time slot: channel time 30 over 60 slots gives 0.5. With no
        // slots it is 1.
        this.channelTimeSlot = timeslots > 0 ? ((float)channelTime) / timeslots : 1;
        this.playlistIndex = playlistIndex;
    }
    public int getPlaylistIndex() {
        return playlistIndex;
    }
    public float getChannelTimeSlot() {
        return channelTimeSlot;
    }

    long playlistTotalTime = 0;
    public boolean isTimeslotUnderrun(long timeSlot) {
        // With a slot share of 0.5 and timeSlot 10, the limit is ceil(5.0) = 5, so a total of 5 or
        // less counts as underrun.
        return playlistTotalTime <= Math.ceil(timeSlot * channelTimeSlot);
    }
    public void addPlayTime(long time) {
        this.playlistTotalTime += time;
    }
    public void setPlayTime(long time) {
        this.playlistTotalTime = time;
    }
    public void halvePlayTime() {
        playlistTotalTime /= 2;
    }
    public long getChannelTime() {
        return channelTime;
    }
    public long getTotalTime() {
        return playlistTotalTime;
    }
    
    public void reset() {
        currentItemIndex = -1;
        playlistTotalTime = 0;
        setCurrentItem(null);
        roundFinished = false;
    }
    public void skipBackward() {
        if (playlistItems.isEmpty())
            return;
        // Steps back two because nextItem moves one forward. While index 3 plays, this sets 1, and
        // the next call plays 2, the item before. From index 1 of 5 it wraps to 4, so the next
        // call plays 0.
        int skip = currentItemIndex - 2;
        if (skip < 0)
            skip += playlistItems.size();
        if (skip < 0)
            skip = 0;
        currentItemIndex = skip;
        setCurrentItem(playlistItems.get(currentItemIndex));
        skipped = false;
    }
    
    public void nextItem() {
        int size = playlistItems.size();
        int nxt = currentItemIndex + 1;
        if (nxt >= size) {
            nxt = 0;
        }
        roundFinished = false;
        
        PlaylistItem<?> forceItem = null;
        // A trigger that has fired or has no item is ignored. If its item may not play yet, the
        // index and current item are kept, and the normal search below does not run.
        if (playlistItemTrigger != null && playlistItemTrigger.getPlaylistItem() != null && !playlistItemTrigger.isTriggered() && size > 0) {
            // a pending trigger item blocks normal rotation until it can play
            forceItem = playlistItemTrigger.getPlaylistItem();
            if (forceItem.isAllowedToPlay()) { 
                playlistItemTrigger.setTriggered(true);
                // The trigger item is played without changing currentItemIndex, so rotation
                // continues after the last normal item.
                setCurrentItem(forceItem, playlistItemTrigger);
                skipped = false;
            }
        }
        if (forceItem == null) {
            boolean notFound = true;
            // Checks each index once, starting at nxt and wrapping. Reaching index 0 marks the
            // round as finished, including when the search starts there.
            for (int k = 0; k < size; k++, nxt++) {
                if (nxt >= size) {
                    nxt = 0;
                }
                if (nxt == 0) {
                    roundFinished = true;
                }
                PlaylistItem<?> e = playlistItems.get(nxt);
                if (e.isAllowedToPlay() && !e.getPlayOnlyOnEvent()) {
                    notFound = false;
                    break;
                }      
            }

            // no items to play right now. try to play idle content
            if (notFound) {
                PlaylistItem<?> idleItem = null; 
                // The loop does not stop at a match, so the last item with the empty-screen event
                // wins; it is chosen without checking isAllowedToPlay.
                for (int k = 0; k < size; k++) {
                    if ( ((PlaylistItem<?>)playlistItems.get(k)).getEventTypesList().contains("SCREEN:EMPTY"))
                    {
                        idleItem = playlistItems.get(k);
                        notFound = false;
                        nxt = k;
                    }
                }
            }

            currentItemIndex = notFound ? -1 : nxt;
            if (currentItemIndex >= 0) {  
                setCurrentItem(playlistItems.get(currentItemIndex));
                skipped = false;
            }
        }
        
        // An empty playlist, or no playable and no idle item, clears the current item and marks
        // the turn as skipped.
        if (currentItemIndex < 0) {
            setCurrentItem(null);
            skipped = true;
        }
    }
    
    public boolean seekTo(String playlistKey, String creativeKey) {
        int size = playlistItems.size();
        for (int i = 0; i < size; i++) {
            PlaylistItem<?> item = playlistItems.get(i);
            if (StringUtils.equals(playlistKey, item.getPlaylistKey())
               && StringUtils.equals(creativeKey, item.getCreativeKey()))    {
                // Puts the index one before the match so the next nextItem call lands on it. A
                // match at 0 becomes size - 1, which wraps back to 0. The current item itself is
                // not changed here.
                currentItemIndex = i - 1;
                if (currentItemIndex < 0)
                    currentItemIndex = size - 1;
                return true;
            }
        }
        return false;
    }
    
    public int getItemIndex() {
        return currentItemIndex;
    }

    public PlaylistItem<?> getItem() {
        return currentItem;
    }
    public PlaylistItemTrigger getItemTrigger() {
        return currentItemTrigger;
    }
    public boolean isRoundFinished() {
        return roundFinished;
    }
    public boolean isSkipped() {
        return skipped;
    }
    public void setPlaylistItemTrigger(PlaylistItemTrigger playlistItemTrigger) {
        this.playlistItemTrigger = playlistItemTrigger;
    }
    
    public void logItems(StringBuilder debug) {
        StringBuilder active = new StringBuilder("active items\n");
        StringBuilder inactive = new StringBuilder("inactive items\n");

        for (PlaylistItem<?> p : playlistItems) {
            if (p.isAllowedToPlay())
            {
                active.append(p.formatItemLog());
                active.append("\n");
            }
            else
            {
                inactive.append(p.formatItemLog());
                inactive.append("\n");
            }
        }
        
        debug.append("playlist items:\n");
        debug.append(active.toString());
        debug.append(inactive.toString());

    }
    
    private void setCurrentItem(PlaylistItem<?> item) {
        setCurrentItem(item, null);
    }
    /**
     * The trigger is kept only when an item was forced by it; every other selection clears it.
     */
    private void setCurrentItem(PlaylistItem<?> item, PlaylistItemTrigger trigger) {
        this.currentItem = item;
        this.currentItemTrigger = trigger;
    }
}
