/*
 * Plays a list of child widget models one at a time inside a clipped container, moving on by
 * timer, by external trigger or by master/slave sync. init places an item iterator, resuming from
 * a stored index or leaving placement to clock sync, then assigns the first item and builds its
 * widget. start builds the background and transition, starts that widget and arms the first step.
 * Each step runs NextPlayInvoker, then playNextItem, assignNextItem, createCurrentWidget, the
 * transition and onTransitionEnd, which calls scheduleNextItem to arm the next step. The replaced
 * widget waits in pendingDestroy until the next transition ends, and a suspend requested
 * mid-transition waits for that end.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.app.RtDebug;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.graphics.SolidFillData;
import com.evbetia.player.model.widget.base.IWidgetModelIterator;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.touch.TouchWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.IModelPresenter;
import com.evbetia.player.ui.transition.IPresenterTransition;
import com.evbetia.player.ui.transition.ITransitionDefinition;
import com.evbetia.player.ui.transition.ITransitionEndListener;
import com.evbetia.player.ui.transition.ITransitionMasterSlave;
import com.evbetia.player.ui.transition.ITransitionMasterSlaveSync;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IContainerDebugView;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IRegionView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.IWidget;
import com.evbetia.player.ui.widget.RootWidget;
import com.evbetia.player.ui.widget.VideoWidget;
import com.evbetia.player.ui.widget.touch.TouchWidget;
import com.evbetia.player.util.StringDateUtil;
import com.evbetia.player.util.ntp.ClockTime;

import java.lang.ref.WeakReference;

import org.apache.commons.lang.StringUtils;

/**
 * Base class for widgets that can contain multiple items that can play one after the other - like in slideshow.
 *
 */
public abstract class SlideshowWidgetBase<Model extends WidgetModel<Model>> extends WidgetBase<Model> implements IScalable, IWidgetContainer, IWidgetChild, ITransitionMasterSlave  {
    /**
     * Timed forward step. It holds the slideshow only weakly, so a pending callback does not keep
     * a discarded slideshow reachable. While a pause is in force it polls again each second
     * instead of advancing.
     */
    private static class NextPlayInvoker implements Runnable {
        WeakReference<SlideshowWidgetBase<?>> widgetRef;

        public NextPlayInvoker(SlideshowWidgetBase<?> widget) {
            this.widgetRef = new WeakReference<SlideshowWidgetBase<?>>(widget);
        }

        @Override
        public void run() {
            SlideshowWidgetBase<?> widget = widgetRef.get();
            if (widget != null) {
                // pausedUntil starts at -1, so the step advances until pause() is called. Example:
                // pause(5000) at elapsed time 10000 sets 15000, and a run at 12000 just polls
                // again 1000ms later.
                if (Platform.INSTANCE.elapsedRealtime() < widget.pausedUntil) {
                    widget.scheduleNextItemIn(1000L);
                } else {
                    // The root is notified before the item changes, with playPrevious false for a
                    // forward move.
                    widget.fireMasterSync(false);
                    widget.playNextItem();
                }
            }
        }
    }

    /**
     * Backward step. It runs only directly from startTransition and does not check pausedUntil.
     */
    private static class PreviousPlayInvoker implements Runnable {
        WeakReference<SlideshowWidgetBase<?>> widgetRef;

        public PreviousPlayInvoker(SlideshowWidgetBase<?> widget) {
            this.widgetRef = new WeakReference<SlideshowWidgetBase<?>>(widget);
        }

        @Override
        public void run() {
            SlideshowWidgetBase<?> widget = widgetRef.get();
            if (widget != null) {
                widget.fireMasterSync(true);
                // Passing true also skips the auto-duration extension, which playNextItem applies
                // only to forward moves.
                widget.playNextItem(true);
            }
        }
    }

    /**
     * Shared cursor over the slide models. It is read by nextItem, performSkipIncompleteSlides and
     * scheduleNextItem (currentDuration), and its index feeds resume storage.
     */
    protected IWidgetModelIterator itemIterator;
    /**
     * A limit of 0 turns counting off. A positive limit also turns on resume (see init).
     */
    int playCountLimit = 0;
    /**
     * Counts items assigned since the last limit switch.
     */
    int playedCount = 0;

    /**
     * Presenter for currentItem. It is replaced in playNextItem, while the previous one waits in
     * pendingDestroy.
     */
    IWidget<?> currentWidget = null;
    WidgetModel<?> currentItem = null;
    /**
     * Both touch fields stay null unless initTouch finds an item with touch data, so updateTouch
     * then does nothing.
     */
    TouchWidget touchWidget = null;
    TouchWidgetModel touchItem = null;
    /**
     * Built only when transitions are enabled. It is given to new items that have no background of
     * their own.
     */
    Object itemBackground = null;
    /**
     * Null before start and after stop. The posted start callback relies on this to avoid starting
     * twice.
     */
    IPresenterTransition itemTransition;

    boolean transitionsEnabled = true;
    /**
     * True from invoke until onTransitionEnd. prepareTransitionFrom reads it to defer suspending.
     */
    boolean transitionStarted = false;
    boolean isSkipIncompleteSlides = false;

    boolean isResumeSlideshow = false;
    /**
     * Key of the form "ss.<widgetId>.last" in the root model's volatile store, so each slideshow
     * resumes on its own.
     */
    String lastWidgetIndexKey;

    /**
     * true if we are running in a slideshow synchronized clock mode.
     */
    boolean isClockSyncMode = false;

    /**
     * time when current item sync will finish, if sync is enabled.
     */
    long syncFinishTime;
    /**
     * Computed as syncFinishTime minus the current item's duration. It is the base for a video's
     * start target time.
     */
    long syncStartTime;

    /**
     * Compared with Platform.INSTANCE.elapsedRealtime(), not with the sync clock.
     */
    long pausedUntil = -1L;

    /**
     * Kept as single instances so clearSchedule can remove pending posts by the same object.
     */
    private Runnable nextPlayInvoker = new NextPlayInvoker(this);
    private Runnable previousPlayInvoker = new PreviousPlayInvoker(this);
    /**
     * Cached so widgets created later get the same scale through createCurrentWidget.
     */
    float rootScaleX = 1f;
    float rootScaleY = 1f;

    /**
     * presenter that should be destroyed (even if hidden only) in next transition.
     */
    IModelPresenter<?> pendingDestroy;
    /**
     * Set by prepareTransitionFrom and cleared once suspend reports back. While it is set,
     * onTransitionEnd suspends instead of continuing the show.
     */
    ITransitionable.OnSuspendListener pendingSuspendedListener;
    TransitionType pendingTransitionType;

    /**
     * Resume is allowed and there is no play-count limit.
     */
    protected void init(IWidgetModelIterator itemIterator) {
        init(itemIterator, true, 0);
    }

    /**
     * Must run before start, which relies on the item assigned here.
     */
    protected void init(IWidgetModelIterator itemIterator, boolean useStartEndTime, int playItemCountLimit) {
        this.lastWidgetIndexKey = "ss." + this.getModel().getWidgetId() + ".last";
        this.itemIterator = itemIterator;
        this.playCountLimit = playItemCountLimit;
        this.transitionsEnabled = appContext.getSharedStore().isSlideshowTransitionEnabled();
        // Runs before the resume seek because initTouch ends with resetIndex, which would undo the
        // seek.
        initTouch();
        SharedStore sharedStore = appContext.getSharedStore();
        // In clock sync mode, skipping and resume are off, because seekToSync in assignNextItem
        // places the iterator.
        if (!sharedStore.isClockSyncMode()) {
            this.isClockSyncMode = false;
            this.isSkipIncompleteSlides = sharedStore.isSkipIncompleteSlides() || skipIncompleteSlides();
            // Resume needs useStartEndTime plus either the stored setting or a positive play-count
            // limit.
            this.isResumeSlideshow = useStartEndTime && (sharedStore.isResumeSlideshow() || playCountLimit > 0);
            if (this.isResumeSlideshow) {
                // A stored index of 0 is handled the same as no stored index, so the iterator is
                // left where it is.
                int lastIndex = getRoot().getModel().getVolatileStore().getInt(this.lastWidgetIndexKey, 0);
                if (lastIndex > 0) {
                    this.itemIterator.seekToIndex(lastIndex);
                }
            }
        } else {
            this.isClockSyncMode = true;
            this.isSkipIncompleteSlides = false;
            this.isResumeSlideshow = false;
        }
        // With no assignable item no widget is built, and start then retries every 3000ms.
        if (this.assignNextItem()) {
            createCurrentWidget(currentItem);
        }
    }

    /**
     * Walks the iterator with next() until isLastItem or until the first model with touch data,
     * then resets it. A null model is tolerated. One touch model and widget are then shared by all
     * items, and updateTouch feeds them the current item's data.
     */
    void initTouch() {
        boolean hasTouch = false;
        do {
            WidgetModel<?> model = itemIterator.next();
            //If we have at least 1 slide with touch data, then create the touch engine
            if (model != null && model.touch != null) {
                hasTouch = true;
                break;
            }
        } while (!itemIterator.isLastItem());

        //Reset the index of iterator
        itemIterator.resetIndex();
        if (!hasTouch) {
            return;
        }
        touchItem = new TouchWidgetModel(null, getModel(), null);
        touchWidget = (TouchWidget) ContainerWidget.createdWidget(getPresenterView(), getParent(), touchItem, true);
    }

    /**
     * Update touch data for the current item, if touch is enabled.
     */
    void updateTouch() {
        if (touchItem == null) {
            return;
        }
        // Called after the first item starts and after each transition end, so currentItem is set
        // by then.
        touchItem.updateTouchData(this.currentItem.touch, this.currentWidget);
    }

    private void resetLayoutStat() {
        // Only debug container views keep layout statistics. They are reset before each new item
        // is added.
        if (getPresenterView() instanceof IContainerDebugView) {
            ((IContainerDebugView) getPresenterView()).resetLayoutStat();
        }
    }

    @Override
    protected IContainerView createPresenterView(IView container) {
        // Children are clipped to the slideshow's bounds, which includes items moving during
        // transitions.
        setClipChildren(true);
        return super.createPresenterView(container);
    }

    @Override
    public void start() {
        // Guards against a second start re-arming the schedule.
        if (!isStarted()) {
            super.start();
            // With a solid fill the show starts at once. Otherwise it is posted to the view, and
            // the posted code checks again that the widget is still started and that no transition
            // exists yet, so a stop or an earlier start in between wins.
            if (getModel().getBackgroundFill() instanceof SolidFillData) {
                //Avoid delays and play immediately
                startSlideshow();
            } else {
                getView().post(() -> {
                    if (isStarted() && itemTransition == null) {
                        startSlideshow();
                    }
                });
            }
        }
    }

    private void startSlideshow() {
        WidgetModel<?> widgetModel = getModel();
        // The background uses the model's position, size and fill plus the root view and the
        // cached root scale.
        if (this.transitionsEnabled) {
            itemBackground = Platform.UI.createSlideshowItemBackground(getView(),
                    widgetModel.left, widgetModel.top, widgetModel.width, widgetModel.height,
                    widgetModel.getBackgroundFill(), getRoot().getView(), rootScaleX, rootScaleY);
        } else {
            itemBackground = null;
        }
        // A fresh transition is made on each start. stop resets it and drops it.
        itemTransition = Platform.UI.createPresenterTransition();
        itemTransition.setBackground(itemBackground);
        itemTransition.setEffectsEnabled(this.transitionsEnabled);

        if (currentWidget != null) {
            currentWidget.start();
            updateTouch();
            // scheduleNextItem(0) subtracts only the 50ms margin. Example: a 10000ms item switches
            // after 9950ms.
            scheduleNextItem(0L);//Schedule, but immediate next item (next presenter will be created AFTER the delay time)
        } else {
            if (isLogDebug()) {
                logDebug("playNextItem: no next item to play");
            }
            // Empty or all skipped: try again in 3000ms through the normal next-item path.
            scheduleNextItemIn(3000L);
        }
    }

    @Override
    public void stop() {
        if (isStarted()) {
            // The schedule is cleared before the transition is dropped, so no pending step fires
            // against a null transition.
            clearSchedule();
            if (itemTransition != null) {
                itemTransition.reset();
            }
            itemTransition = null;
            currentItem = null;
            Platform.UI.destroyBackground(itemBackground);
            itemBackground = null;
            super.stop();
        }
        //Destroy current and touch presenter/widgets
        destroyWidget(currentWidget);
        destroyWidget(touchWidget);
    }

    private void createCurrentWidget(WidgetModel<?> model) {
        // currentItem is set even when no widget can be built.
        currentItem = model;
        if (currentItem != null && getPresenterView() != null) {
            resetLayoutStat();
            //Apply size from the parent
            currentItem.width = getModel().width;
            currentItem.height = getModel().height;
            //Now create a presenter for the item
            currentWidget = ContainerWidget.createdWidget(getPresenterView(), this, currentItem, false);
            if (isClockSyncMode && currentWidget instanceof VideoWidget) {
                //If we are in the clock synchro mode, then get the clock time when the next video MUST be finished.
                long nextSyncTime = syncStartTime + appContext.getSharedStore().getClockVideoDelay();
                if (appContext.getSharedStore().isClockVideoDelayAdaptive()) {
                    //Substract the last item sync latency, so the video should eventually finish at the predicted time
                    nextSyncTime -= currentWidget.getModel().getLastSyncLatencyOffset();
                }
                currentWidget.setStartTargetTime(nextSyncTime);
            }
            IView itemView = currentWidget.getView();
            // In case background is ready and widget has no its own background - set it to widget
            if (itemView instanceof IRegionView) {
                IRegionView regionView = (IRegionView) itemView;
                // Only when transitions are enabled (background not null) and the region has no
                // background of its own.
                if (this.itemBackground != null && regionView.getBackground() == null) {
                    regionView.setBackground(itemBackground);
                }
            }
            itemView.setDimensions(getModel().width, getModel().height);
            // The old widget is still in the container, so both are present for the transition.
            getPresenterView().addView(currentWidget.getView());
            // Applies the cached root scale to the new item and the touch widget.
            updateScale(rootScaleX, rootScaleY);
        } else if (getPresenterView() == null) {
            logError("createCurrentWidget: no presenter was found");
        } else if (isLogTrace()) {
            logTrace("playNextItem: no next item to play");
        }
    }

    /**
     * Destroy presenter/widget itself (including activity, view, etc), will be recreated if or when starting if needed.
     */
    protected void destroyWidget(IModelPresenter<?> widget) {
        if (widget != null) {
            IContainerView containerView = getPresenterView();
            containerView.suspendLayout(true);
            try {
                if (isLogTrace()) {
                    logTrace("destroying widget " + widget);
                }
                IView itemView = widget.getView();
                //Hide the view as well, not only destroy it
                if (itemView != null) {
                    itemView.setVisible(false);
                    itemView.setAlpha(0f);
                }
                widget.stop();
                widget.destroy();
            } finally {
                containerView.suspendLayout(false);
            }
        }
        //Here is to use a last chance of destroying old widget on next refresh
        if (this.pendingDestroy != null && widget != this.pendingDestroy) {
            destroyWidget(this.pendingDestroy);
        }
        this.pendingDestroy = null;
    }

    private void clearSchedule() {
        // Needs a presenter view. Both invokers are removed, so no step of either direction stays
        // pending.
        getPresenterView().removeCallbacks(nextPlayInvoker);
        getPresenterView().removeCallbacks(previousPlayInvoker);
    }

    /**
     * This method just a wrapper that doesn't overlap schedules.
     * All schedules to the next item should be done via this method.
     */
    protected void scheduleNextItemIn(long delay) {
        // Clearing first keeps at most one step pending. Nothing is armed when the widget is
        // stopped, suspended or a slave, since slaves advance only through startTransition.
        clearSchedule();
        if (isStarted() && !presenterState.isSuspended() && !isSlave()) {
            if (delay != 0L) {
                getPresenterView().postDelayed(nextPlayInvoker, delay);
            } else {
                // A zero delay runs the step at once on the calling thread, with no post.
                nextPlayInvoker.run();
            }
        }
    }

    public void fireMasterSync(boolean playPrevious) {
        if (getRoot() != null) {
            // Does nothing when there is no root.
            getRoot().onMasterSync(this, playPrevious);
        }
    }

    public void pause(long delay) {
        // Does not cancel the pending step. It only makes NextPlayInvoker poll until this time has
        // passed.
        pausedUntil = Platform.INSTANCE.elapsedRealtime() + delay;
    }

    /**
     * This method is expected to introduce delay on a next schedule, to take into consideration a real time
     * of the current presenter, that its really playing.
     */
    protected void scheduleNextItem(long delay) {
        // Defaults to 3000ms when there is no current item.
        long delayNext = 3000L;
        if (currentItem != null) {
            if (isClockSyncMode && syncFinishTime > 0L) {
                // Clock sync mode ignores the delay argument and waits until the sync finish time
                // on the sync clock.
                delayNext = syncFinishTime - appContext.getClockTime();
            } else {
                long duration = itemIterator.currentDuration();
                if (duration < delayNext) {
                    logWarning("duration '" + duration + "' is less than 3s, setting to 3s");
                } else {
                    delayNext = duration;
                }
                // Example: duration 10000 and delay 800 give 10000 - 800 - 50 = 9150. A duration
                // of 2000 is raised to 3000 and gives 2150.
                delayNext = delayNext - delay - 50L;
            }
        }
        // Floor for both modes. Example: a sync finish only 300ms away is pushed out to 1000ms.
        if (delayNext < 1000L) {
            logWarning("actual duration '" + delayNext + "' is less than 1s, setting to 1s, slideshow item " + itemIterator.getCurrentIndex());
            delayNext = 1000L;
        }
        scheduleNextItemIn(delayNext);
    }

    protected long getClockRefTime() {
        // Overridable reference time passed to seekToSync.
        return appContext.getSharedStore().getClockRefTime();
    }

    /**
     * Moves the iterator to the next or previous item and returns it.
     */
    protected WidgetModel<?> nextItem(boolean previous) {
        if (previous) {
            return itemIterator.previous();
        } else {
            return itemIterator.next();
        }
    }

    protected final boolean assignNextItem() {
        // Moves forward.
        return assignNextItem(false);
    }

    private String getTraceLabel() {
        // Falls back to "Slideshow" plus the widget id when the name is blank.
        return StringUtils.isBlank(getModel().name) ? "Slideshow" + getModel().getWidgetId() : getModel().name;
    }

    /**
     * Recalculate current widget to the next widget (if any) to be played.
     *
     * @return true if next item was assigned
     */
    protected boolean assignNextItem(boolean previous) {
        if (isClockSyncMode) {
            if (isLogTrace()) {
                logTrace("[NTP] " + getTraceLabel() + " seekToSync");
            }
            // seekToSync places the iterator and returns the current item's finish time. Null is
            // stored as 0, which turns off the sync-based delay.
            Long seekTime = itemIterator.seekToSync(getClockRefTime(), appContext.getClockTime(), RtDebug.isActive(this));
            syncFinishTime = seekTime != null ? seekTime.longValue() : 0L;
        }

        // Index before moving. The skip loop stops here, and a limit hand-off rewinds to it.
        int skippedIndex = itemIterator.getCurrentIndex();
        WidgetModel<?> nextItem = nextItem(previous);
        boolean nextItemIsAssigned;
        if (isClockSyncMode) {
            if (syncFinishTime != 0L) {
                // Example: finish 60000 with a 10000ms duration gives a start of 50000.
                syncStartTime = syncFinishTime - itemIterator.currentDuration();
                if (RtDebug.isActive(this)) {
                    StringBuilder msg = new StringBuilder();
                    msg.append("[NTP] ").append(getTraceLabel()).append(" next item ");
                    msg.append(" dur=").append(itemIterator.currentDuration());
                    msg.append(" idx=").append(itemIterator.getCurrentIndex());
                    msg.append(" ");
                    msg.append(" syncStartTime=").append(StringDateUtil.formatTime(syncStartTime)).append("");
                    msg.append(" (N").append(ClockTime.formatLogTime(syncStartTime)).append(") ");
                    msg.append(" syncFinishTime=").append(StringDateUtil.formatTime(syncFinishTime)).append("");
                    msg.append(" (N").append(ClockTime.formatLogTime(syncFinishTime)).append(")");
                    RtDebug.setAction(this, msg.toString());
                }
            } else {
                logWarning("[NTP]  " + getTraceLabel() + " no sync finish time, empty list?");
            }
        }
        // Compared by object identity, not by equals.
        nextItemIsAssigned = nextItem != currentItem && nextItem != null;

        if (nextItemIsAssigned) {
            if (isSkipIncompleteSlides) {
                // Skipping moves forward only, even during a backward move, and may return null.
                nextItem = performSkipIncompleteSlides(nextItem, skippedIndex);
            }
            if (nextItem != null) {
                currentItem = nextItem;
                if (isResumeSlideshow) {//store last index for resume
                    // The index is stored after the move, so a restart resumes at this item.
                    getRoot().getModel().getVolatileStore().putInt(lastWidgetIndexKey, itemIterator.getCurrentIndex());
                }
                // Example with limit 3: three assignments bring playedCount to 3, and the fourth
                // sees 3 >= 3 and asks the parent to switch. If there is no parent or it declines,
                // play goes on and counting continues.
                if (playCountLimit > 0 && playedCount >= playCountLimit && !isClockSyncMode) {
                    //Limit was reached and not a sync clock!
                    IWidgetContainer parent = getParent();
                    if (parent != null && parent.switchToNextSlide()) {
                        //Switching to the next slide was successful, so just skip the current widget who's limit was reached
                        itemIterator.seekToIndex(skippedIndex);
                        playedCount = 0;
                        return false;
                    }
                }
                playedCount++;
            } else {
                return false;
            }
        }
        return nextItemIsAssigned;
    }

    /**
     * Advances the iterator past items that are not completely loaded.
     *
     * @return the completely loaded item, or null if none was found
     */
    private WidgetModel<?> performSkipIncompleteSlides(WidgetModel<?> nextItem, int skippedIndex) {
        boolean wrapped = false;
        //Skip widget files that are not yet loaded
        if (!nextItem.isCompletelyLoaded()) {
            do {
                if (nextItem.isCompletelyLoaded()) {
                    break;
                }
                if (itemIterator.hasNext()) {
                    nextItem = itemIterator.next();
                } else {
                    break;
                }
                if (nextItem.isCompletelyLoaded()) {
                    break;
                }
                // A second visit to index 0 means a full lap without meeting skippedIndex. This
                // ends the loop.
                if (itemIterator.getCurrentIndex() == 0) {
                    if (wrapped) {
                        break;  //Prevent infinite "do-while" loop
                    }
                    wrapped = true;
                }
            } while (itemIterator.getCurrentIndex() != skippedIndex);
        }
        if (!nextItem.isCompletelyLoaded()) {
            return null;
        }
        return nextItem;
    }

    @Override
    public void updateScale(float rootScaleX, float rootScaleY) {
        this.rootScaleX = rootScaleX;
        this.rootScaleY = rootScaleY;
        if (currentWidget instanceof IScalable) {
            ((IScalable) currentWidget).updateScale(rootScaleX, rootScaleY);
        }
        if (touchWidget != null) {
            touchWidget.updateScale(rootScaleX, rootScaleY);
        }
    }

    /**
     * Possibility to override this to skip wrong slides (with touch, etc.).
     */
    protected boolean skipIncompleteSlides() {
        // Since init ORs this with the store setting, returning true turns skipping on outside
        // clock sync mode whatever the store says.
        return true;
    }

    /**
     * Point where we should bring next item.
     */
    public final void playNextItem() {
        playNextItem(false);
    }

    /**
     * A positive auto duration from the current widget cancels the pending step and returns true,
     * so the move is skipped. Long.MAX_VALUE arms nothing, leaving a later call to move on. Every
     * forward call checks again, so a widget that keeps reporting a positive value keeps putting
     * off the switch.
     */
    private boolean checkExtendAutoduration(IWidget<?> widget) {
        long customDuration = widget !=null ? widget.getAutoDuration():0L;
        if (customDuration > 0L) {
            //auto duration for the item is enabled
            //the schedule timer to presentation should be extended to the given time
            clearSchedule();
            if (customDuration != Long.MAX_VALUE) {
                if (isLogDebug()) {
                    logDebug("item auto duration: item switch extended to " + customDuration);
                }
                scheduleNextItemIn(customDuration);
            } else {
                if (isLogDebug()) {
                    logDebug("item auto duration: item switch extended until explicit trigger");
                }
            }
            return  true;
        }
        return false;
    }

    @Override
    public long getAutoDuration() {
        if (currentWidget != null) {
            long duration = currentWidget.getAutoDuration();
            if (duration > 0L) {
                return duration;
            }
        }
        return super.getAutoDuration();
    }

    public void playNextItem(boolean previous) {
        if (!previous && checkExtendAutoduration(currentWidget)) {
            return;
        }
        // Suspended covers prepareTransitionFrom, which sets the state before any suspend
        // completes.
        if (!isStarted() || getPresenterView() == null || presenterState.isSuspended()) {
            //Skip if the slideshow is not running
            if (isLogTrace()) {
                logTrace("playNextItem: slideshow is not running, skip");
            }
            return;
        }
        boolean isLogDebug = isLogDebug();
        if (!assignNextItem(previous)) {
            if (isLogDebug) {
                logDebug("playNextItem: no next item to assign");
            }
            //For empty list still update master.
            if (itemTransition.getExternalSync() != null && StringUtils.isNotBlank(getModelId())) {
                itemTransition.getExternalSync().onTransitionReady(getModelId());
            }
            //For empty list check in a next time.
            scheduleNextItemIn(500L);
            return;
        }
        if (isLogDebug()) {
            logDebug("playNextItem: creating next presenter");
        }
        IWidget<?> oldWidget = this.currentWidget;
        createCurrentWidget(currentItem);
        //Hide it completely because during transition it is used for effect
        this.currentWidget.getView().setAlpha(0f);
        if (isLogDebug()) {
            logDebug("playNextItem: starting transition");
        }
        // Sometimes we have no transition callback, so here is to apply the "last chance" destroy
        if (this.pendingDestroy != null && this.pendingDestroy != oldWidget) {
            destroyWidget(this.pendingDestroy);
        }
        // Save "old" widget that have to be destroyed at the end of the next transition
        this.pendingDestroy = oldWidget;
        this.transitionStarted = true;
        if (RtDebug.isActive(this)) {
            RtDebug.setAction(this, "invoking transition");
        }

        // The transition must call transitionEndListener, which destroys the old widget, starts
        // the new one and arms the next step.
        itemTransition.invoke(getPresenterView(), transitionEndListener, getTransitionDefinition(itemTransition, oldWidget, this.currentWidget), oldWidget, this.currentWidget);
    }

    /**
     * Override this to get control of "next item" animations
     */
    protected ITransitionDefinition getTransitionDefinition(IPresenterTransition transition, IWidget<?> oldWidget, IWidget<?> newWidget) {
        // The default ignores both widgets and passes the value 800 to the transition.
        return transition.createDefaultDefinition(800L);
    }

    /**
     * Forwards to the overridable method, so subclasses can hook transition ends.
     */
    protected ITransitionEndListener transitionEndListener = new ITransitionEndListener() {
        @Override
        public void onTransitionEnd(IModelPresenter<?> oldPresenter, IModelPresenter<?> newPresenter, long durationDefault, boolean skipStartNext) {
            SlideshowWidgetBase.this.onTransitionEnd(oldPresenter, newPresenter, durationDefault, skipStartNext);
        }
    };

    protected void onTransitionEnd(IModelPresenter<?> oldPresenter, IModelPresenter<?> newPresenter, long durationDefault, boolean skipStartNext) {
        // When a suspend was requested mid-transition it runs now. The old presenter is left in
        // pendingDestroy and the new one is not started.
        transitionStarted = false;
        if (pendingSuspendedListener != null) {
            logTrace("onTransitionEnd: slideshow is suspending");
            suspend();
        } else {
            if (oldPresenter != null) {
                if (isLogTrace()) {
                    logTrace("onAnimationEnd - hide old view");
                }
                // destroyWidget also clears pendingDestroy, which normally holds this same
                // presenter.
                destroyWidget(oldPresenter);
            }
            if (isStarted()) {
                if (isLogDebug()) {
                    logDebug("onAnimationEnd - starting next presenter");
                }
                if (!skipStartNext) {
                    newPresenter.start();
                }
                // durationDefault counts as time already spent on the item, so it is taken off the
                // next delay.
                scheduleNextItem(durationDefault);
            } else {
                logError("onTransitionEnd: slideshow is not started!");
            }
        }
        updateTouch();
    }

    @Override
    public void setParent(IWidgetContainer parent) {
        // Items and the touch widget are reparented to this slideshow, not to the new parent.
        super.setParent(parent);
        if (currentWidget instanceof IWidgetChild) {
            ((IWidgetChild) currentWidget).setParent(this);
        }
        if (touchWidget != null) {
            touchWidget.setParent(this);
        }
    }

    /**
     * Important - prepare for transfer to next widget is slideshow is the last item and additionally we have more widgets to play right after.
     */
    @Override
    public void prepareTransitionTo(ITransitionable.OnPrepareListener preparedListener, TransitionType type, TransitionConf conf) {
        if (currentWidget != null) {
            currentWidget.prepareTransitionTo(new ITransitionable.OnPrepareListener() {
                @Override
                public void onPrepared(ITransitionable transitionable) {
                    preparedListener.onPrepared(SlideshowWidgetBase.this);
                }
            }, TransitionType.COVER, conf);
        } else {
            super.prepareTransitionTo(preparedListener, type, conf);
        }
    }

    /**
     * Important - suspending next widget if slideshow is the last item and there is additionally we have more widgets to play right after.
     */
    @Override
    public void prepareTransitionFrom(ITransitionable.OnSuspendListener suspendedListener, TransitionType transitionType) {
        this.pendingSuspendedListener = suspendedListener;
        this.pendingTransitionType = transitionType;
        this.presenterState.setSuspended(true);
        if (!this.transitionStarted) {
            suspend();
        }
    }

    /**
     * Needs pendingSuspendedListener to be set. The current item is asked to suspend with the
     * stored type, and the pending fields are cleared after the listener is told.
     */
    private void suspend() {
        if (currentWidget != null) {
            currentWidget.prepareTransitionFrom(new ITransitionable.OnSuspendListener() {
                @Override
                public void onSuspended(ITransitionable transitionable) {
                    pendingSuspendedListener.onSuspended(SlideshowWidgetBase.this);
                    pendingSuspendedListener = null;
                    pendingTransitionType = null;
                }
            }, pendingTransitionType);
        } else {
            pendingSuspendedListener.onSuspended(SlideshowWidgetBase.this);
            pendingSuspendedListener = null;
            pendingTransitionType = null;
        }
    }

    /**
     * Delegates to the current widget, if any.
     */
    @Override
    public void beforeTransitionTo(TransitionType type) {
        if (currentWidget != null) {
            currentWidget.beforeTransitionTo(type);
        }
    }

    /**
     * Delegates to the current widget, if any.
     */
    @Override
    public void beforeTransitionFrom(TransitionType type) {
        if (currentWidget != null) {
            currentWidget.beforeTransitionFrom(type);
        }
    }

    @Override
    public boolean canTransitTo(TransitionType type) {
        if (currentWidget != null) {
            return currentWidget.canTransitTo(type);
        } else {
            return true;
        }
    }

    @Override
    public boolean canTransitFrom(TransitionType type) {
        // Same rule as canTransitTo, for the outgoing side.
        if (currentWidget != null) {
            return currentWidget.canTransitFrom(type);
        } else {
            return true;
        }
    }

    @Override
    public String getMasterId() {
        return getModel().getMasterId();
    }

    @Override
    public String getModelId() {
        return getModel().getModelId();
    }

    @Override
    public boolean isSlave() {
        // Any non-blank master id makes this a slave, which never arms its own steps.
        return StringUtils.isNotBlank(getMasterId());
    }

    @Override
    public void update(ModelUpdateInfo<? extends Model> updateInfo) {
        super.update(updateInfo);
        // Registration happens on each update while the parent is the root and a master id is set.
        if (getParent() instanceof RootWidget && StringUtils.isNotBlank(getMasterId())) {
            ((RootWidget) getParent()).registerAsSlave(this);
        }
    }

    @Override
    public void onExternalReady() {
        itemTransition.onExternalReady();
    }

    @Override
    public void startTransition(ITransitionMasterSlaveSync sync, boolean playPrevious) {
        // The sync is recorded on the transition under this model id before any step runs. A
        // master only records it.
        itemTransition.setExternalSync(sync, getModelId());
        if (isSlave()) {
            if (playPrevious) {
                // Slaves step at once. The forward path still honors a pause and notifies the root
                // through fireMasterSync.
                previousPlayInvoker.run();
            } else {
                nextPlayInvoker.run();
            }
        }
    }

    @Override
    public IPresenterTransition getTransition() {
        return itemTransition;
    }

    public WidgetModel<?> getCurrentItem() {
        // May be set even when no widget could be built for it.
        return currentItem;
    }

    public IWidget<?> getCurrentWidget() {
        return currentWidget;
    }

    @Override
    public boolean switchToNextSlide() {
        //Immediately switch to the next widget
        clearSchedule();
        playNextItem();
        return true;
    }
}
