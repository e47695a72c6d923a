/*
 * Drives the playback of a playlist model inside one screen region. A PlaylistRotator picks the
 * next item. For each item, playNextItem builds a presenter and view and starts a transition from
 * the old presenter. onTransitionEnd then destroys the old presenter and posts nextPlayInvoker to
 * run again after the item's duration. The transitionStarted flag blocks all scheduling and
 * playing while a transition runs, and pendingUpdate holds a model reload until the transition
 * ends. start() must come first, because scheduleNextItemIn and playNextItem do nothing unless the
 * presenter is started.
 */
package com.evbetia.player.ui;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.event.PlaylistItemTrigger;
import com.evbetia.player.app.status.PlayerStatus;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.PlaylistItemRotator;
import com.evbetia.player.model.PlaylistModel;
import com.evbetia.player.model.PlaylistRotator;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.item.VideoItem;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.item.ErrorItemPresenter;
import com.evbetia.player.ui.item.PlaylistItemPresenter;
import com.evbetia.player.ui.transition.IPresenterTransition;
import com.evbetia.player.ui.transition.ITransitionDefinition;
import com.evbetia.player.ui.transition.ITransitionEndListener;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.view.IRegionView;
import com.evbetia.player.ui.view.ISizeable;
import com.evbetia.player.util.IListener;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.TimeProvider;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Owns one current item presenter at a time plus, during a transition, the outgoing one. It
 * reports finish and play events to two lazily created listener lists.
 */
public class PlaylistPresenter extends ModelPresenterBase<PlaylistModel> implements IPlaylistPresenter, ISizeable {

    /**
     * A false return from either method makes assignNextItem stop the whole playlist.
     * onPlaylistItemFinish is asked on every item change, and onPlaylistFinish only when the
     * rotator completes a round.
     */
    public interface OnPlaylistFinishListener {
        boolean onPlaylistFinish(PlaylistPresenter aPresenterPlaylist);

        boolean onPlaylistItemFinish(PlaylistPresenter presenterPlaylist);
    }

    /**
     * Created in startPlay from the screen color, and reset and nulled in stopPlay. suspend keeps
     * it, so resume can run a transition without startPlay.
     */
    IPresenterTransition itemTransition;

    /**
     * Replaced in playNextItem before the transition starts. The previous presenter lives on only
     * as the transition's fromPresenter until onTransitionEnd destroys it.
     */
    PlaylistItemPresenter<? extends PlaylistItem<?>> currentPresenter = null;
    /**
     * Compared by identity throughout: skip events, the rotator result and triggers only count
     * when they refer to this exact object.
     */
    PlaylistItem<?> currentItem = null;
    /**
     * Elapsed realtime taken when a transition starts; 0 means there is no play time to credit.
     * getNextItem adds the difference to the rotator and resets it to 0.
     */
    long playStartElapsedTime = 0;
    PlaylistRotator playlistRotator;
    /**
     * Set when a new model arrives during playback. While a transition runs, onTransitionEnd sees
     * the flag and reloads; updateFromModel clears it.
     */
    boolean pendingUpdate = false;
    /**
     * True from just before itemTransition.invoke until onTransitionEnd. While set, playNextItem
     * and assignNextItem refuse to run, and scheduleNextItemIn adds 3000 ms.
     */
    boolean transitionStarted = false;
    int width = 0;
    int height = 0;
    /**
     * Delay of the most recent scheduleNextItemIn call while started; -1 until the first one.
     */
    long lastScheduleNextItemDelay = -1;
    /**
     * False until the first type-257 update, so the first model load never takes the restart path.
     */
    boolean wasLoaded = false;
    /**
     * Set only by suspend and cleared by resume. While set, startPlay schedules nothing and model
     * updates take the simple stop-and-reload path.
     */
    boolean isSuspended = false;

    public PlaylistPresenter(ScreenPresenter screenPresenter) {
        this.screenPresenter = screenPresenter;
        // Both overrides default to -1. scheduleNextItem uses the item override only when it is
        // above 0, and getPlayTransition treats a negative transition value as no limit.
        overrideDuration =
                appContext.getSharedStore().getEnvConf().getLong("overridePlaylistItemDuration", -1L);
        overrideTransitionDuration =
                appContext.getSharedStore().getEnvConf().getLong("overridePlaylistTransitionDuration", -1L);
    }

    @Override
    public void setSize(int width, int height) {
        // Only real changes are forwarded. A new presenter gets the stored size in playNextItem,
        // so a size set before playback is not lost.
        if (width != this.width || height != this.height) {
            this.width = width;
            this.height = height;
            if (currentPresenter instanceof ISizeable) {
                ((ISizeable) currentPresenter).setSize(width, height);
            }
        }
    }

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends PlaylistModel> updateInfo) {
        if (isLogDebug()) {
            logDebug("updateItemView");
        }
        // When the model object is replaced while started, the skip listener moves to the new
        // model so skip events from the old model stop arriving.
        if (isStarted() && getOldModel() != null && getModel() != null && getModel() != getOldModel()) {
            getOldModel().skipCreativeEvent.removeListener(onSkipItem);
            getModel().skipCreativeEvent.addListener(onSkipItem);
        }
        // Reload only for updates carrying type 257 with a different model object. A reload
        // already pending is not started twice.
        if (updateInfo.hasUpdateType(257) && !pendingUpdate && getModel() != getOldModel()) {
            boolean started = isStarted();
            // A restart needs both an earlier load and a live rotator; otherwise there is no
            // running rotation to interrupt.
            boolean restart = wasLoaded && playlistRotator != null;
            wasLoaded = true;
            if (!restart || !started || isSuspended) {
                // not yet started, so don't need any sophisticated action
                stopPlay();
                updateFromModel();
                // With resume enabled, the rotator is moved to the playlist and creative keys that
                // playNextItem last stored through setRecentPlaylistItem.
                if (appContext.getSharedStore().isResumePlaylist() && getModel().getRecentPlaylistKey() != null) {
                    String playlistKey = getModel().getRecentPlaylistKey();
                    String creativeKey = getModel().getRecentPlaylistItemKey();
                    playlistRotator.seekTo(playlistKey, creativeKey);
                }
                if (started) {
                    startPlay();
                }
            } else {
                // restart required: we should immediately stop update screen
                // with next playlist (possibly empty); if in transition - we
                // should update at the transition end
                if (started) {
                    // The pending timer is cancelled so it cannot advance the old rotator before
                    // the new one is built.
                    clearSchedule();
                    pendingUpdate = true;
                    // When a transition is running, nothing more happens here: onTransitionEnd
                    // finds pendingUpdate set and calls updateFromModelAndPlay.
                    if (!transitionStarted) {
                        if (isLogTrace()) {
                            logTrace("updateItemView: playlist not in transition, start update immediately");
                        }
                        updateFromModelAndPlay();
                    } else {
                        if (isLogTrace()) {
                            logTrace("updateItemView: playlist is in transition, will reload on transition end");
                        }
                    }
                } else {
                    stopPlay();
                    updateFromModel();
                }
            }
        }
    }

    private void updateFromModel() {
        // A fresh rotator starts from the current model's beginning, which drops any position and
        // play time kept by the old one.
        playlistRotator = new PlaylistRotator(getModel());
        pendingUpdate = false;
    }

    private void updateFromModelAndPlay() {
        updateFromModel();
        // Passing true skips the outgoing presenter's auto-duration check, so the new playlist's
        // first item shows at once.
        playNextItem(true);
    }

    @Override
    public void start() {
        // super.start() runs before startPlay because scheduleNextItemIn(0) inside it does nothing
        // unless isStarted() is true. A second call does nothing.
        if (!isStarted()) {
            super.start();
            startPlay();
            getModel().skipCreativeEvent.addListener(onSkipItem);
        }
    }

    @Override
    public void stop() {
        if (isStarted()) {
            // The listener comes off the model before teardown, so a late skip event cannot call
            // playNextItem during stopPlay.
            getModel().skipCreativeEvent.removeListener(onSkipItem);
            stopPlay();
            super.stop();
        }
    }

    protected void startPlay() {
        // stopPlay nulls the rotator, so a restart after stop builds a new one from the model.
        if (playlistRotator == null) {
            updateFromModel();
        }
        itemTransition = Platform.UI.createPresenterTransition(getScreenColor());
        // Index (0, -1) and round count 0 mark the player status as having no item shown yet.
        appContext.getPlayerStatus().setPlayItemIndex(0, -1);
        appContext.getPlayerStatus().setPlayRoundCount(0);
        // With an empty main playlist nothing is scheduled. Playback then begins only through a
        // later model update or trigger.
        if (!getModel().getMainPlaylistItems().isEmpty()) {
            if (isLogDebug()) {
                logDebug("startPlay");
                if (playlistRotator != null) {
                    logDebug(playlistRotator.getItemsLog());
                }
            }
            if (!isSuspended) {
                // A delay of 0 makes scheduleNextItemIn call playNextItem synchronously, so the
                // first item's transition starts within this call.
                scheduleNextItemIn(0);
            }
        }
    }

    protected void stopPlay() {
        // Full teardown: views, timer, current presenter, transition and rotator. Unlike suspend,
        // playback afterwards needs startPlay and begins a new rotation.
        if (getPresenterView() != null) {
            getPresenterView().removeAllViews();
        }
        clearSchedule();
        destroyCurrentPresenter();
        currentItem = null;
        if (isLogDebug()) {
            logDebug("stopPlay");
        }
        if (itemTransition != null) {
            itemTransition.reset();
            itemTransition = null;
        }
        if (playlistRotator != null) {
            playlistRotator.reset();
            playlistRotator = null;
        }
        // Cleared so the next getNextItem does not credit time from the stopped item to a new
        // rotator.
        playStartElapsedTime = 0;
    }

    /**
     * Removes the shown item but keeps the rotator and transition. resume therefore continues from
     * the rotator's position instead of restarting the playlist.
     */
    public void suspend() {
        if (!isSuspended) {
            if (getPresenterView() != null) {
                getPresenterView().removeAllViews();
            }
            clearSchedule();
            destroyCurrentPresenter();
            currentItem = null;
            isSuspended = true;
        }
    }

    public void resume() {
        if (isSuspended) {
            isSuspended = false;
            // Plays the next item at once without waiting for the auto-duration of a presenter
            // that no longer exists.
            playNextItem(true);
        }
    }

    /**
     * The field is nulled after destruction so later calls, such as setSize or another destroy, do
     * not reach a dead presenter.
     */
    private void destroyCurrentPresenter() {
        destroyItemPresenter(currentPresenter);
        currentPresenter = null;
    }

    /**
     * Held in a field so that removeListener gets the same reference that addListener received; a
     * new method reference each time would not match.
     */
    final IListener<PlaylistItem<?>, String> onSkipItem = this::onSkipItemHandler;

    /**
     * A single Runnable instance lets clearSchedule cancel every posted run with one
     * removeCallbacks call. It passes false so auto-duration may extend the current item.
     */
    final Runnable nextPlayInvoker = () -> playNextItem(false);

    /**
     * Stops the presenter, removes its view and destroys it. Any Throwable is logged and
     * swallowed, so a failing item cannot break playlist teardown or the transition end.
     */
    protected void destroyItemPresenter(IModelPresenter<?> aPresenter) {
        if (aPresenter != null) {
            if (isLogDebug()) {
                logDebug(
                        "stopping and removing view "
                                + aPresenter.getClass().getSimpleName()
                                + " "
                                + (aPresenter.getModel() != null ? aPresenter.getModel().getDisplayName() : ""));
            }
            try {
                aPresenter.stop();
                if (aPresenter.getView() != null) {
                    getPresenterView().removeView(aPresenter.getView());
                }
                aPresenter.destroy();
            } catch (Throwable th) {
                logError("error destroying presenter " + aPresenter.getClass().getSimpleName(), th);
            }
        }
    }

    /**
     * Both lists are created on the first add. Every notifier checks for null and empty before
     * iterating.
     */
    List<OnPlaylistFinishListener> onPlaylistFinishListeners;
    List<IPlayListener> playListeners;

    public void addOnFinishListener(OnPlaylistFinishListener listener) {
        if (onPlaylistFinishListeners == null) {
            onPlaylistFinishListeners = new ArrayList<>(1);
        }
        onPlaylistFinishListeners.add(listener);
    }

    public void removeOnFinishListener(OnPlaylistFinishListener listener) {
        if (onPlaylistFinishListeners != null) {
            onPlaylistFinishListeners.remove(listener);
        }
    }

    public void addPlayListener(IPlayListener listener) {
        if (playListeners == null) {
            playListeners = new ArrayList<>(1);
        }
        playListeners.add(listener);
    }

    public void removePlayListener(IPlayListener listener) {
        if (playListeners != null) {
            playListeners.remove(listener);
        }
    }

    /**
     * Skips only when the event names the current item and gives a reason. The switch is posted to
     * the UI thread because the event may arrive from elsewhere. Every other case is only logged.
     */
    private void onSkipItemHandler(PlaylistItem<?> item, String reason) {
        logDebug("onSkipHandler " + (item != null ? item.getDisplayName() : null) + ", " + reason);
        if (item == currentItem && item != null && reason != null) {
            logDebug("onSkipHandler skip to next " + item.getDisplayName());
            appContext.runOnUIThread(() -> playNextItem(true));
        } else {
            String itemLabel = null;
            if (item != null) {
                itemLabel = item.getDisplayName();
            }
            if (item != currentItem) {
                logInfo("onSkipHandler: ignoring skip of different item " + itemLabel + " " + reason);
            } else if (reason != null) {
                logInfo("onSkipHandler: ignoring skip for null item " + reason);
            } else {
                logInfo("onSkipHandler: ignoring skip " + itemLabel + " for null reason");
            }
        }
    }

    /**
     * Every finish listener is called even after one returns false, and the result is false if any
     * returned false. Play listeners and the round counter always run, whatever the result.
     */
    protected boolean onPlaylistEnd() {
        boolean result = true;
        if (onPlaylistFinishListeners != null && !onPlaylistFinishListeners.isEmpty()) {
            for (OnPlaylistFinishListener listener : onPlaylistFinishListeners) {
                if (!listener.onPlaylistFinish(this)) {
                    result = false;
                }
            }
        }
        if (playListeners != null && !playListeners.isEmpty()) {
            for (IPlayListener listener : playListeners) {
                listener.onPlayListRoundComplete(this);
            }
        }
        appContext.getPlayerStatus().incrementPlayRoundCount();
        return result;
    }

    /**
     * Fires a pending trigger's event once: setFinishedPlay(true) before onTrigger stops a repeat
     * for the same item. Listener results combine as in onPlaylistEnd.
     */
    protected boolean onItemEnd() {
        PlaylistItemTrigger trigger = playlistRotator.getPlaylistItemTrigger();
        boolean result = true;
        if (trigger != null && trigger.isTriggered() && !trigger.isFinishedPlay() && currentItem == trigger.getPlaylistItem()) {
            trigger.setFinishedPlay(true);
            EventsHandler.getInstance().onTrigger(trigger);
        }
        if (onPlaylistFinishListeners != null && !onPlaylistFinishListeners.isEmpty()) {
            for (OnPlaylistFinishListener listener : onPlaylistFinishListeners) {
                if (!listener.onPlaylistItemFinish(this)) {
                    result = false;
                }
            }
        }
        if (playListeners != null && !playListeners.isEmpty()) {
            for (IPlayListener listener : playListeners) {
                listener.onItemCompleting(screenPresenter, this, currentPresenter);
            }
        }
        return result;
    }

    /**
     * Runs end handlers only when leaving a current item for a different one. With no current
     * item, as at start, it returns true without callbacks. Playlist-end handlers run only if the
     * round finished and no item-end listener asked to stop.
     */
    protected boolean onNextItem(PlaylistItem<?> item) {
        boolean result = true;
        if (currentItem != null && item != currentItem) {
            result = onItemEnd();
            if (playlistRotator.isRoundFinished() && result) {
                result = onPlaylistEnd();
            }
        }
        return result;
    }

    protected PlaylistItem<?> getNextItem() {
        // Credits the time since the last transition start to the item rotator that was active,
        // before the rotator moves on.
        if (playStartElapsedTime > 0 && playlistRotator.getItemRotator() != null) {
            long playTime = TimeProvider.elapsedRealtime() - playStartElapsedTime;
            playlistRotator.addPlayTime(playTime, playlistRotator.getItemRotator());
            playStartElapsedTime = 0;
            updateDebugRotatorStatus();
        }
        // Advance first, then skip unusable items. The result may be currentItem again, or null.
        playlistRotator.nextItem();
        PlaylistItem<?> nextItem = playlistRotator.getItem();
        nextItem = skipUnplayableItems(nextItem);
        // Player status changes only on a real item change. The index pair (0, -1) is written when
        // the rotator has no item rotator.
        if (nextItem != currentItem) {
            appContext.getPlayerStatus().setPlayItemLastChangeTime();
            PlaylistItemRotator itemRotator = playlistRotator.getItemRotator();
            if (itemRotator != null) {
                appContext.getPlayerStatus().setPlayItemIndex(itemRotator.getPlaylistIndex(), itemRotator.getItemIndex());
            } else {
                appContext.getPlayerStatus().setPlayItemIndex(0, -1);
            }
        } else {
            // The same item came back. If it may no longer play, null is returned so
            // assignNextItem removes its presenter and retries in 10 s.
            if (nextItem != null) {
                if (!nextItem.isAllowedToPlay()) {
                    nextItem = null;
                }
            }
        }
        return nextItem;
    }

    /**
     * Walks the rotator forward past items that carry a skip reason, or that are incomplete when
     * skipping incomplete slides is on. The walk stops at null, at currentItem, at a usable item,
     * or on wrapping back to the first skipped item. An incomplete survivor is replaced by
     * currentItem.
     */
    private PlaylistItem<?> skipUnplayableItems(PlaylistItem<?> nextItem) {
        boolean toSkipUnloadedSlides = appContext.getSharedStore().isSkipIncompleteSlides();
        if (nextItem != null && (toSkipUnloadedSlides && !nextItem.isCompletelyLoaded()
                || nextItem.getSkipReason() != null)) {
            boolean sendReasonNotification = appContext.getSharedStore().isNotifyOn()
                    && appContext.getSharedStore().isSkipIncompleteSlidesNofity();
            PlaylistItem<?> next = nextItem;
            while (next != null && next != currentItem
                    && (toSkipUnloadedSlides && !next.isCompletelyLoaded() || next.getSkipReason() != null)) {
                if (next.getSkipReason() == null) {
                    showIncompleteNotification(next);
                } else if (sendReasonNotification) {
                    showNotification("'" + next.getCreativeLabel() + "' is skipped, " + next.getSkipReason());
                }
                next.activateUpdateIfExpired();
                playlistRotator.nextItem();
                next = playlistRotator.getItem();
                // On a wrap, an item that is merely incomplete is kept for the check below, while
                // one with a skip reason yields null.
                if (next == nextItem) {
                    // the rotator came back to the first skipped item
                    if (next.getSkipReason() != null) {
                        next = null;
                    }
                    break;
                }
            }
            nextItem = next;
            // An incomplete item survives only through the wrap. Returning currentItem makes
            // assignNextItem keep the current slide and retry in 10 s.
            if (toSkipUnloadedSlides && nextItem != null && !nextItem.isCompletelyLoaded()) {
                // Manual retry happens only when automatic retry is off, the player is online and
                // every element has finished loading.
                if (!appContext.getSharedStore().isRetryFailedDownloads() && !appContext.getSharedStore().isWorkingOffline()
                        && nextItem.isLoadingElementsFinished()) {
                    nextItem.retryFailedDownloads();
                }
                // keep the current item instead of the incomplete one
                nextItem = currentItem;
            }
        }
        return nextItem;
    }

    /**
     * Builds the reason only when debug logging or skip notifications are on. The item's own error
     * text wins over per-element counts. For example, 5 elements with 3 COMPLETE and 1 ERROR give
     * ", loaded 3/5, 1 errors: [label - text]", with each text cut to 246 characters.
     */
    private void showIncompleteNotification(PlaylistItem<?> item) {
        if (isLogDebug() || appContext.getSharedStore().isSkipIncompleteSlidesNofity()) {
            StringBuilder log = new StringBuilder();
            log.append("Skipping incomplete item ").append(item.getDisplayName());
            String itemError = item.getErrorText();
            if (!StringUtils.isEmpty(itemError)) {
                log.append(" - item error ").append(itemError);
            } else {
                int totalCount = 0;
                int loadedCount = 0;
                int errorCount = 0;
                List<ModelLoadInfo> loadInfos = new ArrayList<>();
                item.getLoadingElements(loadInfos);
                List<String> errorLoadInfos = new ArrayList<>();
                for (ModelLoadInfo info : loadInfos) {
                    totalCount++;
                    switch (info.getStatus()) {
                        case COMPLETE:
                            loadedCount++;
                            break;
                        case ERROR:
                            errorCount++;
                            errorLoadInfos.add(
                                    info.getLabel()
                                            + " - "
                                            + Strings.ellipsis(info.getElement().getErrorText(), 246));
                            break;
                        default:
                            break;
                    }

                }
                log.append(", loaded ").append(loadedCount).append("/").append(totalCount);
                if (errorCount > 0) {
                    log.append(", ").append(errorCount).append(" errors: ").append(errorLoadInfos.toString());
                }
            }
            String reason = log.toString();
            logDebug(reason);
            if (appContext.getSharedStore().isSkipIncompleteSlidesNofity()) {
                showNotification(reason);
            }
        }
    }

    /**
     * Debug-only status text. Channel times in milliseconds are divided by 60000 and truncated, so
     * 5400000 shows as "90m". Row 0 is labelled main and the others "ad N", padded to 15
     * characters.
     */
    private void updateDebugRotatorStatus() {
        if (isLogDebug()) {
            DecimalFormat plainWeightFormatter = new DecimalFormat("0.000");
            StringBuilder builder = new StringBuilder();
            builder.append("\nPL Rotator ").append(" (ref " + (playlistRotator.getTotalChannelTime() / 60000) + "m)").append(" slot: 1.000");
            builder.append(", played: ").append(PlayerStatus.formatDurationTime(playlistRotator.getTotalPlayTime())).append("\n");
            int index = 0;
            for (PlaylistItemRotator rotator : playlistRotator.getRotatorItems()) {
                builder.append(
                        index == 0 ? "         main " : StringUtils.rightPad("         ad " + index, 15));
                builder.append(" (ref " + (rotator.getChannelTime() / 60000) + "m)");
                builder.append(" slot: ").append(plainWeightFormatter.format(rotator.getChannelTimeSlot()));
                builder.append(", played: ").append(PlayerStatus.formatDurationTime(rotator.getTotalTime()));
                builder.append(rotator.isTimeslotUnderrun(playlistRotator.getTotalPlayTime()) ? " (under-run)" : "");
                builder.append("\n");
                index++;
            }
            appContext.getPlayerStatus().setRotatorStatus(builder.toString());
        }
    }

    /**
     * Cancels only nextPlayInvoker posts on this presenter's view; callbacks posted by item
     * presenters are untouched.
     */
    private void clearSchedule() {
        getPresenterView().removeCallbacks(nextPlayInvoker);
    }

    /**
     * Restarts the countdown with the current item's full duration, given in seconds: 10 becomes
     * 10000 ms, or 3000 ms without an item. It does nothing during a transition.
     */
    public void resetNextItemCountdown() {
        if (!transitionStarted && lastScheduleNextItemDelay != 1L) {
            long duration = currentItem != null ? currentItem.duration * 1000 : 3000L;
            scheduleNextItemIn(duration);
        }
    }

    /**
     * A zero delay runs playNextItem inline on the calling stack, and any other delay posts it.
     * Any earlier post is cancelled first, so only one switch is pending. Calls made while stopped
     * are dropped.
     */
    void scheduleNextItemIn(long aDuration) {
        if (transitionStarted) {
            logError("scheduleNextItemIn while in transition", new Exception("schedule next item in transition is not allowed"));
            aDuration += 3000L;
            if (appContext.getSharedStore().isNotifyOn()) {
                showNotification("schedule next item is not allowed in transition, please submit a bug report");
            }
        }
        clearSchedule();
        if (isStarted()) {
            logTrace("scheduling next item in " + aDuration);
            if (aDuration != 0) {
                getPresenterView().postDelayed(nextPlayInvoker, aDuration);
            } else {
                nextPlayInvoker.run();
            }
            lastScheduleNextItemDelay = aDuration;
        }
    }

    /**
     * Example: duration 10 s gives 10000 ms, a breakpoint interval of 6000 cuts it to 6000, and
     * 2000 ms of video playback leaves 6000 - 2000 - 50 = 3950 ms. A positive override replaces
     * the result outright and escapes the 1 s floor.
     */
    protected void scheduleNextItem(long playVideoTime) {
        long duration = currentItem != null ? currentItem.duration * 1000 : 3000L;
        if (playlistRotator.getBreakpointInterval() > 0 && duration > playlistRotator.getBreakpointInterval()) {
            duration = playlistRotator.getBreakpointInterval();
        }
        // The 3000 ms floor applies before playback time is subtracted, so the later 1000 ms floor
        // can still lower the real delay.
        if (duration < 3000L) {
            logWarning(
                    "duration '"
                            + duration
                            + "' is less than 3s, setting to 3s, playlist item "
                            + currentItem.getLogCreativeKey());
            duration = 3000L;
        }
        // subtract a small timer deviation from the item duration
        long actualDuration = duration - playVideoTime - 50L;
        if (overrideDuration > 0) {
            actualDuration = overrideDuration;
        }
        if (actualDuration < 1000L && overrideDuration <= 0) {
            logWarning(
                    "actual duration '"
                            + actualDuration
                            + "' is less than 1s, setting to 1s, playlist item "
                            + currentItem.getLogCreativeKey());
            actualDuration = 1000L;
        }
        scheduleNextItemIn(actualDuration);
    }

    /**
     * Returns true only when currentItem was replaced by a new non-null item. A repeated non-video
     * item or a null result keeps or clears the slot and retries in 10 s. A repeated VideoItem is
     * played again.
     */
    protected boolean assignNextItem() {
        if (transitionStarted) {
            logError("assignNextItem is called while in transition", new Exception("assignNextItem is not allowed in transition"));
            return false;
        }
        PlaylistItem<?> nextItem = getNextItem();
        if (!onNextItem(nextItem)) {
            if (isLogDebug()) {
                logDebug("playNextItem: stop requested by item end handler");
            }
            // stop() also removes the current presenter and views. Clearing currentItem afterwards
            // makes the next start begin without end handlers for the old item.
            stop();
            currentItem = null;
            return false;
        }
        if (nextItem == currentItem && !(nextItem instanceof VideoItem)) {
            scheduleNextItemIn(10000L);
            return false;
        } else if (nextItem == null) {
            destroyCurrentPresenter();
            currentItem = null;
            scheduleNextItemIn(10000L);
            return false;
        }
        currentItem = nextItem;
        return true;
    }

    /**
     * Keeps the "no next item" message to one line per dry spell; a successful item resets it.
     */
    boolean noNextItemLogged = false;

    /**
     * Order: auto-duration check, item choice, presenter and view creation, then the transition.
     * Scheduling of the following item happens only in onTransitionEnd, so every path that returns
     * early must have scheduled a retry itself or be waiting for an external switch.
     */
    protected void playNextItem(boolean skipAutoDuration) {
        if (!isStarted()) {
            if (isLogTrace()) {
                logTrace("playNextItem: playlist is stopped, skip");
            }
            return;
        }

        if (transitionStarted) {
            logError("playNextItem is called while in transition", new Exception("playNextItem is not allowed in transition"));
            if (appContext.getSharedStore().isNotifyOn()) {
                showNotification("playNextItem is not allowed in transition, please submit a bug report");
            }
            return;
        }
        boolean isLogDebug = isLogDebug();
        // The outgoing presenter may extend its slot. Long.MAX_VALUE leaves no timer, so only a
        // skip, a trigger or an explicit switch moves on.
        long autoDuration = !skipAutoDuration && currentPresenter != null ? currentPresenter.getAutoDuration() : 0;
        if (autoDuration > 0) {
            clearSchedule();
            if (autoDuration != Long.MAX_VALUE) {
                if (isLogDebug) {
                    logDebug("item auto duration: item switch extended to " + autoDuration);
                }
                scheduleNextItemIn(autoDuration);
            } else {
                if (isLogDebug) {
                    logDebug("item auto duration: item switch extended until explicit trigger");
                }
            }
            return;
        }
        if (assignNextItem() && currentItem != null) {
            noNextItemLogged = false;
            // Stored on the model so that a later reload with resume enabled can seek back to this
            // item.
            getModel().setRecentPlaylistItem(currentItem.getPlaylistKey(), currentItem.getCreativeKey());
            if (isLogDebug()) {
                logDebug("playNextItem: creating next presenter " + currentItem.getLogCreativeKey());
            }
            // The outgoing presenter stays alive for the transition. onTransitionEnd hides and
            // destroys it.
            IModelPresenter<?> oldPresenter = currentPresenter;

            currentPresenter = createPresenter(currentItem);
            if (currentPresenter instanceof ISizeable) {
                ((ISizeable) currentPresenter).setSize(width, height);
            }

            IRegionView newView;
            try {
                // If view creation throws, an ErrorItemPresenter stands in for the item, so the
                // transition and the schedule still proceed.
                newView = (IRegionView) currentPresenter.createModelView(getPresenterView(), currentItem);
            } catch (Exception exc) {
                logError("error creating view for " + currentItem.getType() + " " + currentItem.getLogCreativeKey() + " item, creating error view", exc);
                currentPresenter = new ErrorItemPresenter(PlaylistPresenter.this, exc.getMessage());
                newView = (IRegionView) currentPresenter.createModelView(getPresenterView(), currentItem);
            }
            // The new view starts fully transparent; the transition is expected to bring it in
            // over the old one.
            newView.setAlpha(0.f);
            // don't set background for custom background views,
            // wrapper views, etc
            if (newView.getBackground() == null) {
                Platform.UI.setTransitionBackgound(newView, getScreenColor());
            }
            getPresenterView().addView(newView);

            ITransitionDefinition transitionDefinition = getPlayTransition(currentItem);

            if (isLogDebug()) {
                logDebug("playNextItem: starting transition " + currentItem.getLogCreativeKey());
            }
            // Play time counts from the transition start and is credited in the next getNextItem.
            playStartElapsedTime = TimeProvider.elapsedRealtime();
            // Set before listeners and the transition run, so any re-entrant playNextItem or
            // scheduling from them is refused.
            transitionStarted = true;
            if (playListeners != null && !playListeners.isEmpty()) {
                for (IPlayListener listener : playListeners) {
                    listener.onItemStarting(screenPresenter, this, currentPresenter);
                }
            }
            itemTransition.invoke(getPresenterView(), transitionEndListener, transitionDefinition, oldPresenter, currentPresenter);
            return;
        }
        if (!noNextItemLogged && isLogDebug) {
            logDebug("playNextItem: no next item to play");
        }
        noNextItemLogged = true;
    }

    /**
     * Uses the smaller non-negative duration of the override and the trigger's transition
     * configuration. Override -1 with trigger 500 gives 500, override 300 gives 300, and override
     * 800 gives 500. Without a matching trigger, only the override is used.
     */
    private ITransitionDefinition getPlayTransition(PlaylistItem<?> item) {
        long duration = overrideTransitionDuration;
        PlaylistItemRotator itemRotator = playlistRotator.getItemRotator();
        TransitionConf conf = null;
        if (itemRotator != null && itemRotator.getItemTrigger() != null && itemRotator.getItemTrigger().getPlaylistItem() == item
                && itemRotator.getItemTrigger().getTransitionConf() != null) {
            PlaylistItemTrigger trigger = itemRotator.getItemTrigger();
            TransitionConf tconf = trigger.getTransitionConf();
            if (tconf.duration >= 0 && (duration < 0 || tconf.duration < duration)) {
                duration = tconf.duration;
            }
            conf = TransitionConf.DEFAULT.from().from(tconf).setDuration(duration).build();
        }
        return conf != null ? itemTransition.createDefaultDefinition(conf) : itemTransition.createDefaultDefinition(duration);
    }

    protected void onTransitionEnd(IModelPresenter<?> fromPresenter, IModelPresenter<?> toPresenter, long playVideoTime, boolean isToStarted) {
        // A stale end (playlist stopped, target no longer current, or no transition running)
        // clears the flag and destroys only presenters that are not current.
        if (!isStarted() || toPresenter != currentPresenter || !transitionStarted) {
            transitionStarted = false;
            logError("onTransitionEnd: playlist is not playing, skip");
            if (fromPresenter != null && fromPresenter != currentPresenter) {
                logWarning("onTransitionEnd: destroying orphan fromPresenter " + fromPresenter);
                fromPresenter.destroy();
            }
            if (toPresenter != null && toPresenter != currentPresenter) {
                logWarning("onTransitionEnd: destroying orphan toPresenter " + toPresenter);
                toPresenter.destroy();
            }
            return;
        }
        transitionStarted = false;
        // The old view is hidden before destruction so it cannot flash while it is being removed.
        if (fromPresenter != null) {
            if (isLogTrace()) {
                logTrace("onTransitionEnd - hide old view");
            }
            if (fromPresenter.getView() != null) {
                fromPresenter.getView().setVisible(false);
            }
            destroyItemPresenter(fromPresenter);
        }
        // A model update that arrived during the transition wins: a new rotator is built and its
        // first item played instead of starting this presenter.
        if (pendingUpdate) {
            updateFromModelAndPlay();
        } else {
            if (isLogDebug()) {
                logDebug("onTransitionEnd - starting next presenter");
            }
            // Some transitions start the target presenter themselves; isToStarted prevents a
            // second start.
            if (!isToStarted) {
                toPresenter.start();
            }
            if (playListeners != null && !playListeners.isEmpty()) {
                for (IPlayListener listener : playListeners) {
                    listener.onItemStarted(screenPresenter, this, currentPresenter);
                }
            }
            PlaylistItemTrigger trigger = playlistRotator.getPlaylistItemTrigger();
            // A ready trigger that is not yet scheduled cuts the slot to 100 ms.
            // setScheduled(true) stops the next transition end from scheduling it again.
            if (trigger != null && trigger.isReadyForPlay() && !trigger.isScheduled() && getView() != null) {
                if (isLogDebug()) {
                    logDebug("onTransitionEnd = scheduling triggered creative " + trigger.getPlaylistItem() + " to be executed in 100ms");
                }
                trigger.setScheduled(true);
                scheduleNextItemIn(100);
            } else {
                scheduleNextItem(playVideoTime);
            }
        }
    }

    /**
     * Passed to every itemTransition.invoke so that each transition reports back through
     * onTransitionEnd.
     */
    protected final ITransitionEndListener transitionEndListener = this::onTransitionEnd;
    /**
     * Resolved once per presenter and used for shared settings, player status and posting to the
     * UI thread.
     */
    final IAppContext appContext = AppContext.getInstance();
    final ScreenPresenter screenPresenter;
    final long overrideDuration;
    final long overrideTransitionDuration;

    @Override
    public void destroy() {
        // destroy only frees the current presenter; it does not cancel a posted timer or reset the
        // rotator as stop does.
        super.destroy();
        destroyCurrentPresenter();
    }

    /**
     * Forwards a play report with the main playlist key in front. Nothing is reported when either
     * the screen presenter or the model is null.
     */
    public void reportPlay(
            String playlistKey, String creativeKey, String mediaKey, String widgetName, int width, int height, String clickArea, long playDuration, int playCount, int clickCount) {
        PlaylistModel model = getModel();
        if (screenPresenter != null && model != null) {
            screenPresenter.reportPlay(
                    model.getMainPlaylistKey(), playlistKey, creativeKey, mediaKey, widgetName, width, height, clickArea, playDuration, playCount, clickCount);
        }
    }

    public void reportPlay(String playlistKey, String creativeKey, long playDuration, int playCount) {
        PlaylistModel model = getModel();
        if (screenPresenter != null && model != null) {
            screenPresenter.reportPlay(model.getMainPlaylistKey(), playlistKey, creativeKey, playDuration, playCount);
        }
    }

    @Override
    public void reportEvent(String eventName, long value) {
        if (screenPresenter != null) {
            screenPresenter.reportEvent(eventName, value);
        }
    }

    public PlaylistItemPresenter<?> createPresenter(PlaylistItem<?> item) {
        return PlaylistItemFactory.instance().createPresenter(this, item);
    }

    /**
     * The decision runs on the view's thread. A trigger is taken when no item plays, when the item
     * allows interruption, when the trigger is forced, or when its item has higher slide priority.
     * Silent triggers skip the event report but still display.
     */
    @Override
    public void onEvent(PlaylistItemTrigger newTrigger, boolean silent) {
        if (getView() != null) {
            getView()
                    .post(
                            () -> {
                                if (currentItem == null
                                        || !currentItem.getIgnoreEventsWhilePlaying()
                                        || newTrigger.isForced()
                                        || newTrigger.getPlaylistItem() != null
                                                && newTrigger.getPlaylistItem().getSlidePriority() > currentItem.getSlidePriority()) {
                                    if (!silent) {
                                        reportEvent(newTrigger.getEventType(), 1);
                                    }
                                    displayOutOfBandCreative(newTrigger);
                                }
                            });
        }
    }

    /**
     * A repeat trigger for the same item, while the old one is unfinished, is kept out unless it
     * is forced or has higher priority. An accepted trigger is stored and played at once, or left
     * for onTransitionEnd to schedule when a transition is running.
     */
    protected void displayOutOfBandCreative(PlaylistItemTrigger newTrigger) {
        PlaylistItemTrigger oldTrigger = playlistRotator.getPlaylistItemTrigger();
        boolean isPriorityTrigger = newTrigger != null && oldTrigger != null && newTrigger.getPlaylistItem() != null
                && oldTrigger.getPlaylistItem() != null
                && newTrigger.getPlaylistItem().getSlidePriority() > oldTrigger.getPlaylistItem().getSlidePriority();
        if (newTrigger != null && oldTrigger != null && !newTrigger.isForced() && newTrigger.getPlaylistItem() == oldTrigger.getPlaylistItem()
                && !oldTrigger.isCompleted()
                && !isPriorityTrigger) {
            if (isLogDebug()) {
                logDebug("not updating PlaylistItemTrigger in playlist rotator");
            }
        } else {
            playlistRotator.setPlaylistItemTrigger(newTrigger);
            if (!transitionStarted && !newTrigger.isScheduled() && getView() != null) {
                if (isLogDebug()) {
                    logDebug("Scheduling triggered creative " + newTrigger.getPlaylistItem() + " to be executed immediately");
                }
                if (transitionStarted) {
                    logError("displayOutOfBandCreative in transition");
                }
                newTrigger.setScheduled(true);
                scheduleNextItemIn(0);
            } else {
                if (isLogDebug()) {
                    logDebug(
                            "not scheduling playlist item: transitionStarted="
                                    + transitionStarted
                                    + ", !newTrigger.isScheduled()="
                                    + (!newTrigger.isScheduled()));
                }
            }
        }
    }

    public void pauseSlide() {
    }

    public void resumeSlide() {
    }

    /**
     * A delay of 1 ms posts the switch rather than running it inline. It is ignored during a
     * transition, since scheduling then is refused.
     */
    public void switchToNextSlide() {
        if (!transitionStarted) {
            scheduleNextItemIn(1);
        }
    }

    /**
     * Moves the rotator back before the switch; getNextItem's own nextItem call then decides which
     * item is shown. Nothing happens without a rotator.
     */
    public void switchToPrevSlide() {
        if (!transitionStarted) {
            if (playlistRotator != null) {
                playlistRotator.skipBackward();
                scheduleNextItemIn(1);
            }
        }
    }

    public ScreenPresenter getScreenPresenter() {
        return screenPresenter;
    }

    /**
     * Null between stopPlay or suspend and the next played item, and while no item is playable.
     */
    public PlaylistItemPresenter<? extends PlaylistItem<?>> getCurrentItemPresenter() {
        return currentPresenter;
    }
}
