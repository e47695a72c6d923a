/*
 * Routes incoming events to playlist items through a single shared instance. setScreenModel
 * registers each playlist item of the screen under every event type it lists. onEvent reports
 * whitelisted events straight to the presenter, asks each event type's tracker for its
 * least-triggered eligible item, and hands the overall minimum to the presenter. onTrigger
 * advances the chosen item's count, so later events rotate to other items. The screen model and
 * the presenter are held weakly, and events are ignored once the presenter is gone.
 */
package com.evbetia.player.app.event;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.remote.RemoteEventsProvider;
import com.evbetia.player.model.PlaylistItemsModel;
import com.evbetia.player.model.ScreenModel;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.ui.IPlaylistPresenter;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.util.CollectionsUtil;
import com.evbetia.player.util.Pair;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class EventsHandler extends Loggable {

    /**
     * These events are reported to the presenter with a count of 1 as soon as they arrive, before
     * and regardless of the item lookup.
     */
    private static final Set<String> IMMEDIATE_REPORT_EVENTS_WHITELIST = CollectionsUtil.immutableSet(new String[]{
            "RFID:RST",
            "RFID:HND",
            "RFID:3."
    });

    private static EventsHandler instance = null;
    /**
     * Starts as an empty reference, so get returns null before a screen model is set.
     */
    WeakReference<ScreenModel> screenModelRef = new WeakReference<ScreenModel>(null);
    WeakReference<IPlaylistPresenter> playlistPresenter = null;

    /**
     * One tracker per event type; the whole map is rebuilt whenever the screen model changes.
     */
    HashMap<String, EventPlaylistIems> eventsToPlaylistItems;

    private EventsHandler() {
        eventsToPlaylistItems = new HashMap<String, EventPlaylistIems>();
    }

    public static EventsHandler getInstance() {
        if (instance == null) {
            instance = new EventsHandler();
        }
        return instance;
    }


    public boolean onEvent(List<String> eventTypes) {
        return onEvent(eventTypes, null);
    }

    /**
     * Handles a new incoming event
     *
     * @return true if the event was handled.
     */
    public boolean onEvent(List<String> eventTypes, String playlistItemKey) {
        if (isLogDebug()) {
            logDebug("onEvent: " + StringUtils.join(eventTypes, ","));
        }


        IPlaylistPresenter mPlaylistPresenter = playlistPresenter == null ? null : playlistPresenter.get();

        // Without a live presenter, nothing is reported or triggered, and the event counts as
        // unhandled.
        if (mPlaylistPresenter == null)
            return false;

        boolean immediateEventReported = false;
        for (String event : eventTypes) {
            if (IMMEDIATE_REPORT_EVENTS_WHITELIST.contains(event)) {
                mPlaylistPresenter.reportEvent(event, 1L);

                immediateEventReported = true;
            }
        }

        PlaylistItemTrigger trigger = getPlaylistItemToTrigger(eventTypes, playlistItemKey);

        if (trigger != null) {
            // Supplying an item key flags the trigger as forced for the presenter.
            if (playlistItemKey != null)
                trigger.setForced(true);
            mPlaylistPresenter.onEvent(trigger, immediateEventReported);

            return true;
        } else if (playlistItemKey != null) {

            // Only a targeted request that found nothing is logged. The message also goes to the
            // screen when notifications are on in the shared store.
            ScreenModel mScreenModel = screenModelRef.get();
            String message = String.format("no event entry for creative=%s, events=%s", playlistItemKey, eventTypes + "");
            logWarning(message);
            if (mScreenModel != null && mScreenModel.getAppContext().getSharedStore().isNotifyOn()) {
                mScreenModel.dispatchNotification(message);

            }
        }

        return false;
    }


    public boolean onRemoteEvent(List<String> eventTypes) {

        logInfo("EventsHandler - onRemoteEvent - eventTypes: " + eventTypes);

        // Joins the event types without a separator, so ["ab","cd"] becomes "abcd", which the
        // provider receives as one input.
        String input = StringUtils.join(eventTypes, "");

        if (AppContext.getInstance().getSharedStore().isPrefUseRemoteEventsIntegration()) {
            RemoteEventsProvider prv = new RemoteEventsProvider(input);
            logInfo("EventsHandler - onRemoteEvent - remoteEventsExecutor execute");
            // Runs on the context's remote events executor, so this method returns before the
            // provider finishes; the return value is always false.
            AppContext.getInstance().getRemoteEventsExecutor().execute(prv);
        }

        return false;
    }

    protected PlaylistItemTrigger getPlaylistItemToTrigger(List<String> eventTypes) {
        return getPlaylistItemToTrigger(eventTypes, null);
    }

    /**
     * Finds a playlist item to be triggered by a given events
     *
     * @return playlist item that has to be triggered
     */
    protected synchronized PlaylistItemTrigger getPlaylistItemToTrigger(List<String> eventTypes, String playlistItemKey) {

        //Find the minimum value
        Long minimumAmount = 0L;
        PlaylistItemTrigger result = null;

        for (String eventType : eventTypes) {
            if (eventsToPlaylistItems.containsKey(eventType)) {
                EventPlaylistIems eventToPlaylistItems = eventsToPlaylistItems.get(eventType);
                Pair<Long, PlaylistItem<?>> item = eventToPlaylistItems.getMinPlaylistItem(playlistItemKey);
                // Strict less-than keeps the earlier event type on ties. For example, events A
                // then B yielding counts 2 and 1 pick B's item.
                if (item != null && (result == null || item.first < minimumAmount)) {
                    minimumAmount = item.first;
                    //Found item to be triggered
                    result = new PlaylistItemTrigger(item.second, eventType, item.first);
                    ScreenModel mScreenModel = screenModelRef.get();
                    if (mScreenModel != null) {
                        // When a live screen model is present, the event type's transition
                        // settings, if any, are attached to the trigger.
                        TransitionConf transition = mScreenModel.getAppContext().getSharedStore().getEventTransitionConf(eventType);
                        if (transition != null) {
                            result.setTransitionConf(transition);
                        }
                    }
                }
            }
        }

        return result;
    }

    public synchronized void onTrigger(PlaylistItemTrigger trigger) {
        if (isLogDebug()) {
            logDebug("onTrigger: " + trigger);
        }

        EventPlaylistIems eventPlaylistIems = eventsToPlaylistItems.get(trigger.getEventType());
        // Event types cleared by a re-registration are ignored.
        if (eventPlaylistIems == null)
            return;
        eventPlaylistIems.incrementTriggerAmount(trigger);
    }

    protected synchronized void registerPlaylistItems(ScreenModel model) {

        // Clearing first means a null model leaves no events registered.
        clearRegisteredPlaylistItems();

        if (model == null)
            return;

        for (PlaylistItemsModel playlist : model.getPlaylist().getPlaylists()) {
            for (PlaylistItem<?> item : playlist.getPlaylistItems()) {
                registerPlaylistItem(item);
            }
        }

    }

    protected void registerPlaylistItem(PlaylistItem<?> item) {
        if (item.getEventTypesList() == null || item.getEventTypesList().isEmpty())
            return;

        // An item that lists several events is tracked separately under each one, starting at
        // count 0. This method is unsynchronized and is called here only from
        // registerPlaylistItems.
        for (String eventType : item.getEventTypesList()) {
            if (!eventsToPlaylistItems.containsKey(eventType)) {
                eventsToPlaylistItems.put(eventType, new EventPlaylistIems(eventType));
            }
            EventPlaylistIems eventPlaylistIems = eventsToPlaylistItems.get(eventType);
            eventPlaylistIems.addPlaylistItem(item);
        }

    }

    protected synchronized void clearRegisteredPlaylistItems() {
        eventsToPlaylistItems.clear();
    }

    public void setScreenModel(ScreenModel screenModel) {
        this.screenModelRef = new WeakReference<ScreenModel>(screenModel);
        // Registration replaces all trackers, so every trigger count restarts at 0.
        registerPlaylistItems(screenModel);
    }

    public void setPlaylistPresenter(IPlaylistPresenter playlistPresenter) {
        // Passing null clears the presenter, so onEvent then returns false.
        if (playlistPresenter != null)
            this.playlistPresenter = new WeakReference<IPlaylistPresenter>(playlistPresenter);
        else
            this.playlistPresenter = null;
    }

    public IPlaylistPresenter getPlaylistPresenter() {
        return this.playlistPresenter == null ? null : this.playlistPresenter.get();
    }

}
