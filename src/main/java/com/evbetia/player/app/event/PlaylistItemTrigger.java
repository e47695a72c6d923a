/*
 * Describes one chosen playlist item for an event: the weakly held item, the event type and the
 * trigger count the item had when picked. It also holds lifecycle flags for scheduled, triggered
 * and finished play, a forced flag and an optional transition. Equality and hash code cover only
 * the event type, the item and the count, so two triggers for the same pick compare equal whatever
 * their flags.
 */
package com.evbetia.player.app.event;

import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.ui.transition.TransitionConf;

import java.lang.ref.WeakReference;

public class PlaylistItemTrigger {

    /**
     * Held weakly, so a pending trigger does not keep a removed item alive; getPlaylistItem
     * returns null once the item is collected.
     */
    private WeakReference<PlaylistItem<?>> itemRef;

    private String eventType;

    /**
     * The trigger count the item had when chosen. EventPlaylistIems uses it to find the item's
     * bucket and move the item to count+1.
     */
    private long triggers;

    private boolean triggered;

    private boolean finishedPlay;

    private boolean scheduled;

    private TransitionConf transitionConf = null;

    private boolean forced;

    /**
     * Package-private; it leaves itemRef null, so getPlaylistItem returns null.
     */
    PlaylistItemTrigger() {
        itemRef = null;
        setEventType(null);
        setTriggers(0L);
        setTriggered(false);
        this.finishedPlay = false;
        this.scheduled = false;
    }

    public PlaylistItemTrigger(PlaylistItem<?> playlistItem, String eventType, long triggers) {

        this();
        this.itemRef = new WeakReference<PlaylistItem<?>>(playlistItem);
        setEventType(eventType);
        setTriggers(triggers);
    }

    public PlaylistItem<?> getPlaylistItem() {
        return (itemRef != null ? itemRef.get() : null);
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public long getTriggers() {
        return triggers;
    }

    public void setTriggers(long triggers) {
        this.triggers = triggers;
    }

    public boolean isTriggered() {
        return triggered;
    }

    public void setTriggered(boolean triggered) {
        this.triggered = triggered;
    }

    public boolean isCompleted() {
        // Completed only after all three stages; if any one is missing, the trigger stays
        // incomplete.
        return this.isScheduled() && this.isTriggered() && this.isFinishedPlay();
    }

    public boolean isReadyForPlay() {
        // Ready only while the trigger is neither triggered nor finished and its item is still
        // reachable.
        return !this.isTriggered() && !this.isFinishedPlay() && itemRef.get() != null;
    }

    public boolean isFinishedPlay() {
        return finishedPlay;
    }

    public void setFinishedPlay(boolean finishedPlay) {
        this.finishedPlay = finishedPlay;
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    public boolean isScheduled() {
        return this.scheduled;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public boolean isForced() {
        return forced;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((eventType == null) ? 0 : eventType.hashCode());
        // The item is read through the weak reference, so the hash and equality change once the
        // item is collected.
        result = prime * result + ((getPlaylistItem() == null) ? 0 : getPlaylistItem().hashCode());
        // Folds the 64-bit count into an int; for example, triggers=1 contributes 1.
        result = prime * result + (int) (triggers ^ (triggers >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so subclasses never compare equal.
        if (PlaylistItemTrigger.class != obj.getClass())
            return false;
        PlaylistItemTrigger other = (PlaylistItemTrigger) obj;
        if (eventType == null) {
            if (other.eventType != null)
                return false;
        } else if (!eventType.equals(other.eventType))
            return false;
        if (getPlaylistItem() == null) {
            if (other.getPlaylistItem() != null)
                return false;
        } else if (!getPlaylistItem().equals(other.getPlaylistItem()))
            return false;
        if (triggers != other.triggers)
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Prints the item when it is reachable, otherwise the reference itself, or null when none
        // was set.
        return "PlaylistItemTrigger [item=" + (this.itemRef != null && this.itemRef.get() != null ? this.itemRef.get() : this.itemRef) + ", eventType=" + eventType + ", triggers=" + triggers + ", triggered=" + triggered + ", finishedPlay=" + finishedPlay + ", scheduled=" + scheduled + "]";
    }

    public TransitionConf getTransitionConf() {
        return transitionConf;
    }

    public void setTransitionConf(TransitionConf transitionConf) {
        this.transitionConf = transitionConf;
    }

}
