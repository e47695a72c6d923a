/*
 * Schedules and carries out a restart of the player process at a configured time. start reads the
 * restart time and settings from the shared store and schedules run on a single-thread executor.
 * run queues a forced restart on the main-thread handler, registers for playlist or item finish
 * events so a graceful restart can come sooner, and schedules a last forced invoker on the
 * executor. Every path goes through RestartInvoker into killAndRestartActivityProcess, where
 * cancel succeeds only once, so the first restart to arrive wins and the others find the restarter
 * cancelled. The static variant tears down the screen and services, requests a fast start, then
 * kills its own process.
 */
package com.evbetia.player.app.services;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.evbetia.player.app.App;
import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.platform.impl.ui.view.video.VideoPlayerView;
import com.evbetia.player.ui.PlaylistPresenter;
import com.evbetia.player.ui.ScreenPresenter;
import com.evbetia.player.util.SystemUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.Validate;

public class ViewerActivityGuardRestarter extends Loggable implements PlaylistPresenter.OnPlaylistFinishListener, Runnable {
    ScheduledExecutorService executor;
    Handler handler;
    /**
     * Guarded by this object's monitor; once it is true, nothing is queued or run again and start
     * is rejected.
     */
    boolean isCancelled = false;
    boolean isRestartOnItem;
    IAndroidAppContext appContext;
    long restartForceDelay;
    ScreenPresenter screenPresenter;
    ViewerActivity viewerActivity;

    public ViewerActivityGuardRestarter(ScreenPresenter screenPresenter, ViewerActivity activity) {
        // appContext is assigned and validated in one step.
        Validate.notNull(this.appContext = activity.getAppContext());
        Validate.notNull(screenPresenter);
        Validate.notNull(activity);
        this.screenPresenter = screenPresenter;
        this.viewerActivity = activity;
    }

    public void start() {
        Validate.isTrue(!this.isCancelled, "restarter is cancelled");
        this.handler = new Handler(this.viewerActivity.getMainLooper());
        this.executor = this.appContext.getUpdateManager().createSingleThreadExecutor("GuardRestarter", 6);
        SharedStore sharedStore = this.appContext.getSharedStore();
        this.isRestartOnItem = sharedStore.isScheduleRestartOnItem();
        this.restartForceDelay = sharedStore.getScheduleRestartForceDelay();
        Calendar restartAt = sharedStore.getNextRestartScheduleTime();
        if (isLogDebug()) {
            logDebug("setting restart schedule at " + new SimpleDateFormat("d MMM yyyy HH:mm:ss", Locale.getDefault()).format(restartAt.getTime()) + ", onitem=" + this.isRestartOnItem + ", force delay=" + this.restartForceDelay);
        }
        // The delay is the time left until the restart, for example 3600000 ms when it is due in
        // an hour; a time already past gives a negative delay, which the executor treats as
        // immediate.
        this.executor.schedule(this, restartAt.getTimeInMillis() - Calendar.getInstance().getTimeInMillis(), TimeUnit.MILLISECONDS);
    }

    public synchronized boolean cancel() {
        boolean cancelled;
        cancelled = this.isCancelled;
        if (!cancelled) {
            this.isCancelled = true;
            // Removing the listener, the handler messages and the executor tasks here means any
            // pending invoker either never runs or finds isCancelled set.
            this.screenPresenter.removeOnFinishListener(this);
            if (this.executor != null) {
                if (this.appContext.getUpdateManager() != null) {
                    this.appContext.getUpdateManager().detachExecutor(this.executor);
                }
                this.executor.shutdownNow();
                this.executor = null;
            }
            if (this.handler != null) {
                this.handler.removeCallbacksAndMessages(null);
                this.handler = null;
            }
            this.screenPresenter = null;
            this.handler = null;
            this.executor = null;
            this.viewerActivity = null;
            this.appContext = null;
        }
        // Returns true only for the call that actually performed the cancellation.
        return !cancelled;
    }

    public synchronized void run() {
        if (!this.isCancelled) {
            // Example with a force delay of 60000 ms: the handler restart fires after 61000 ms
            // unless a playlist or item finish restarts sooner, and the executor invoker at 70000
            // ms covers a handler restart that never ran.
            queueRestart("scheduled restart (forced - playlist did not finish)", true, this.restartForceDelay + 1000);
            this.screenPresenter.addOnFinishListener(this);
            this.executor.schedule(new RestartInvoker(this, false, "scheduled restart forced kill - regular restart did not perform"), this.restartForceDelay + 10000, TimeUnit.MILLISECONDS);
        }
    }

    public boolean onPlaylistFinish(PlaylistPresenter presenter) {
        // In item mode only onPlaylistItemFinish restarts, and in playlist mode only this method
        // does; either way an immediate graceful restart is queued on the main thread.
        if (this.isRestartOnItem) {
            return true;
        }
        queueRestart("scheduled restart on playlist finish", true, 0);
        return false;
    }

    public boolean onPlaylistItemFinish(PlaylistPresenter presenter) {
        if (!this.isRestartOnItem) {
            return true;
        }
        queueRestart("scheduled restart on item finish", true, 0);
        return false;
    }

    protected synchronized void queueRestart(String reason, boolean graceful, long delay) {
        RestartInvoker invoker;
        if (isLogDebug()) {
            logDebug("queueRestart " + (delay > 0 ? "after " + delay + " ms" : "now") + ", reason: " + reason);
        }
        if (!this.isCancelled) {
            invoker = new RestartInvoker(this, graceful, reason);
            if (delay <= 0) {
                // A non-positive delay posts the invoker without waiting, for the main thread's
                // next pass.
                this.handler.post(invoker);
            } else {
                this.handler.postDelayed(invoker, delay);
            }
        } else {
            logDebug("performRestart: cancelled");
        }
    }

    public synchronized void killAndRestartActivityProcess(boolean graceful) {
        // The activity and context are read before cancel, because cancel clears both fields.
        ViewerActivity activity = this.viewerActivity;
        IAndroidAppContext context = this.appContext;
        if (cancel()) {
            killAndRestartActivityProcess(activity, context, graceful);
        } else {
            logDebug("killAndRestartActivityProcess: the restart was cancelled, skip");
        }
    }

    /**
     * Static and synchronized on the class, so two restarters cannot run the teardown at once; it
     * uses only its arguments and needs no instance.
     */
    public static synchronized void killAndRestartActivityProcess(final ViewerActivity activity, IAndroidAppContext appContext, final boolean graceful) {
        final ObjectLogger logger = new ObjectLogger(appContext.getLogger(), ViewerActivityGuardRestarter.class);
        try {
            logger.info("killAndRestartActivityProcess");
            // Screen teardown runs only on the main thread; from any other thread, only the guard
            // monitor is told to stop watching this process.
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                activity.destroyScreen(true);
            } else {
                appContext.getApplicationServices().getGuardMonitor().guardMonitorStop(activity.getApplicationContext());
                logger.info("killAndRestartActivityProcess: not a UI thread, perfrorming service cleanup only");
            }
            // A failure during teardown is printed and ignored, so the restart still goes ahead.
            appContext.destroyScreenServices();
        } catch (Throwable e) {
            SystemUtil.printStackTrace(System.err, "error terminating services before process restart", e);
        }
        App.requestFastStart(activity.getApplicationContext(), 2000);
        logger.info("invoke terminate and restart of current process with pid pid=" + Process.myPid());
        // The kill runs on a Timer thread after 100 ms; it waits up to 5000 ms for video resources
        // to be released and kills the process even if they were not.
        new Timer().schedule(new TimerTask() {

            public void run() {
                boolean released = false;
                try {
                    try {
                        released = VideoPlayerView.waitForRelease(5000);
                    } catch (Exception e) {
                    }
                    if (!released) {
                        logger.warn("some resources can not be cleaned up");
                    }
                    logger.info("killing process " + Process.myPid());
                    Process.killProcess(Process.myPid());
                } catch (Throwable t) {
                    SystemUtil.printStackTrace(System.err, "error terminating process", t);
                }
            }
        }, 100);
    }

    static class RestartInvoker implements Runnable {
        boolean graceful;
        ViewerActivityGuardRestarter restarter;
        String restartReason = "";

        public RestartInvoker(ViewerActivityGuardRestarter restarter, boolean graceful, String restartReason) {
            this.restarter = restarter;
            this.restartReason = restartReason;
            this.graceful = graceful;
        }

        @Override // java.lang.Runnable
        public void run() {
            ViewerActivityGuardRestarter restarter = this.restarter;
            if (restarter != null) {
                // Locking the restarter makes the cancelled check and the restart atomic with
                // respect to cancel, which holds the same lock.
                synchronized (restarter) {
                    if (!restarter.isCancelled) {
                        AppContext.logger().debug("RestartInvoker", "restarting (" + this.restartReason + ")");
                        restarter.killAndRestartActivityProcess(this.graceful);
                    } else {
                        AppContext.logger().debug("RestartInvoker", "cancelled");
                    }
                }
            }
            // Cleared after the first run, so the invoker keeps no reference and a second run does
            // nothing.
            this.restarter = null;
        }
    }
}
