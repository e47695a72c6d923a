/*
 * Tracks, for one event type, how often each playlist item has been triggered, so that an event
 * can pick the least-triggered eligible item. Items are grouped in a sorted map from trigger count
 * to weakly held items. getMinPlaylistItem scans the counts upward, and incrementTriggerAmount
 * moves a played item one count up. When elapsed real time crosses into a new day, all counts are
 * folded back into bucket 0.
 */
package com.evbetia.player.app.event;

import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.util.Pair;
import com.evbetia.player.util.TimeProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

public class EventPlaylistIems {
    /**
     * Trigger rotate period - one day
     */
    private static long EPOCH_DAYS = 24 * 60 * 60 * 1000;

    /**
     * Ascending keys make the first match the least-triggered one. Weak references let unloaded
     * items be collected and then pruned during scans.
     */
    TreeMap<Long, ArrayList<WeakReference<PlaylistItem<?>>>> triggersToPlaylistItems;

    /**
     * Elapsed time of the last day rollover; it stays 0 until the first rollover.
     */
    long lastEventTimeElapsed = 0;

    String eventType = null;

    public EventPlaylistIems(String eventType) {
        this.eventType = eventType;
        triggersToPlaylistItems = new TreeMap<Long, ArrayList<WeakReference<PlaylistItem<?>>>>();
    }

    public EventPlaylistIems(String eventType, PlaylistItem<?> item, Long triggers) {
        this(eventType);
        addPlaylistItem(item, triggers);
    }

    public void addPlaylistItem(PlaylistItem<?> item) {
        addPlaylistItem(item, 0L);
    }

    public void addPlaylistItem(PlaylistItem<?> item, Long triggers) {
        // Items that do not list this event type are ignored, so every stored item matches at
        // insert time.
        if (item.getEventTypesList() == null || !item.getEventTypesList().contains(eventType))
            return;
        if (!triggersToPlaylistItems.containsKey(triggers)) {
            triggersToPlaylistItems.put(triggers, new ArrayList<WeakReference<PlaylistItem<?>>>());
        }
        triggersToPlaylistItems.get(triggers).add(new WeakReference<PlaylistItem<?>>(item));
    }

    public Pair<Long, PlaylistItem<?>> getMinPlaylistItem(String playlistItemKey) {
        long now = TimeProvider.elapsedRealtime();
        // Compares day indexes: last=0 and now=90,000,000 ms give 0 versus 1, so the counts reset.
        if (lastEventTimeElapsed / EPOCH_DAYS != now / EPOCH_DAYS) {
            lastEventTimeElapsed = now;
            resetTriggers();
        }

        Pair<Long, PlaylistItem<?>> result = null;
        Iterator<Long> triggerIterator = triggersToPlaylistItems.keySet().iterator();
        while (triggerIterator.hasNext()) {
            long trigger = triggerIterator.next();
            ArrayList<WeakReference<PlaylistItem<?>>> triggeredItems = triggersToPlaylistItems.get(trigger);
            Iterator<WeakReference<PlaylistItem<?>>> iterator = triggeredItems.iterator();
            while (iterator.hasNext()) {
                WeakReference<PlaylistItem<?>> reff = iterator.next();
                PlaylistItem<?> item = reff.get();
                // Drops collected items and items whose event list no longer holds this type.
                if (item == null || !item.getEventTypesList().contains(eventType)) {
                    iterator.remove();
                } else {
                    // A null key accepts any item. Otherwise the creative or media key must match,
                    // and the item must be allowed to play.
                    if ((playlistItemKey == null || item.getCreativeKey().equals(playlistItemKey) || item.getMediaKey().equals(playlistItemKey)) &&
                            item.isAllowedToPlay()) {
                        result = new Pair<Long, PlaylistItem<?>>(trigger, item);
                        break;
                    }
                }
            }
            // Empty buckets are removed only while the search goes on; once a result is found, the
            // scan stops.
            if (result == null && triggeredItems.isEmpty()) {
                triggerIterator.remove();
            } else if (result != null) {
                break;
            }
        }
        return result;
    }

    protected void resetTriggers() {
        if (triggersToPlaylistItems.size() < 1)
            return;
        if (!triggersToPlaylistItems.containsKey(0L)) {
            triggersToPlaylistItems.put(0L, new ArrayList<WeakReference<PlaylistItem<?>>>());
        }
        // Counts here start at 0 and only grow, so pollLastEntry removes the highest count each
        // time and pours its items into bucket 0 until that bucket is the only one left.
        while (triggersToPlaylistItems.size() > 1) {
            triggersToPlaylistItems.get(0L).addAll(triggersToPlaylistItems.pollLastEntry().getValue());
        }
    }

    public void incrementTriggerAmount(PlaylistItemTrigger trigger) {
        // A count with no bucket, for example after a day reset, makes the call do nothing.
        if (!triggersToPlaylistItems.containsKey(trigger.getTriggers())) {
            return;
        }
        ArrayList<WeakReference<PlaylistItem<?>>> triggeredItems = triggersToPlaylistItems.get(trigger.getTriggers());
        Iterator<WeakReference<PlaylistItem<?>>> it = triggeredItems.iterator();
        while (it.hasNext()) {
            PlaylistItem<?> item = it.next().get();
            if (item != null && item.equals(trigger.getPlaylistItem())) {
                it.remove();
                break;
            }
        }
        if (triggeredItems.isEmpty()) {
            triggersToPlaylistItems.remove(trigger.getTriggers());
        }

        // Re-adds the item at count+1. For example, A and B start at 0; A plays and moves to 1, so
        // the next event picks B.
        addPlaylistItem(trigger.getPlaylistItem(), trigger.getTriggers() + 1);
    }


}
