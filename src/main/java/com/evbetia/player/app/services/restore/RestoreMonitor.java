/*
 * Counts down a period of inactivity on its own thread and, if it runs out while inactivity
 * restore is still enabled in the shared store, asks the app for a fast start. The owning service
 * calls start, then restartDelayInterval on each user interaction to push the deadline back, and
 * stop to end it early. However the loop ends, the thread reports back through
 * restoreMonitorCancel so the owner tears down.
 */
package com.evbetia.player.app.services.restore;

import android.content.Context;
import android.os.SystemClock;

import com.evbetia.player.app.App;
import com.evbetia.player.app.conf.AppContext;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

class RestoreMonitor implements Runnable {
    private Context ctx;
    private ViewerRestoreService.IViewerRestoreClient viewRestorerClient;
    private AtomicBoolean isStopped = new AtomicBoolean(false);
    private Thread thread;
    /**
     * Countdown origin in elapsed-realtime milliseconds; start sets it before launching the
     * thread, so the loop never reads the initial value.
     */
    private AtomicLong startTime = new AtomicLong(Long.MIN_VALUE);

    RestoreMonitor(Context ctx,
                   ViewerRestoreService.IViewerRestoreClient viewRestorerClient) {
        this.ctx = ctx;
        this.viewRestorerClient = viewRestorerClient;
    }

    private long getRestoreDelay() {
        return AppContext.sharedStore().getStartOnInactivityInterval();
    }

    private boolean isRestoreEnabled() {
        return AppContext.sharedStore().isStartOnInactivity();
    }

    @Override
    public void run() {
        try {
            // The deadline is recomputed on every pass, so a reset moves it. Started at 10000 ms
            // with a 60000 ms delay, the deadline is 70000; a touch at 50000 makes it 110000. The
            // one-second sleep makes the timeout accurate only to about a second.
            while (!isStopped.get() && SystemClock.elapsedRealtime() < (startTime.get() + getRestoreDelay()) && isRestoreEnabled()) {
                Thread.sleep(1000);
            } // wait interval

            AppContext.logger().debug(this, "restore timeout");

            if (!isStopped.get() && isRestoreEnabled()) {
                AppContext.logger().debug(this, "restore timeout: restoring activity");
                restoreActivity();
            } else {
                if (isStopped.get()) {
                    AppContext.logger().debug(this, "restore: restore is stopped, skipping");
                } else {
                    AppContext.logger().debug(this, "restore timeout: restore is not enabled, skipping");
                }
            }
        } catch (InterruptedException ex) {
            // monitor is terminated
        }

        // Reached on timeout, stop and interrupt alike; the cancel call tells the service to drop
        // this monitor and stop itself.
        isStopped.set(true);
        thread = null;
        viewRestorerClient.restoreMonitorCancel(ctx);
    }

    void restartDelayInterval() {
        startTime.set(SystemClock.elapsedRealtime());
    }

    void start() {
        startTime.set(SystemClock.elapsedRealtime());
        isStopped.set(false);
        thread = new Thread(this);
        thread.start();
    }

    void stop() {
        isStopped.set(true);
        // local copy: the monitor thread may clear the field concurrently
        Thread thread = this.thread;
        if (null != thread) {
            thread.interrupt();
        }
        this.thread = null;
    }

    private void restoreActivity() {
        if (AppContext.sharedStore().isStartOnInactivity()) {
            App.requestFastStart(ctx, 0);
        }
    }
}
