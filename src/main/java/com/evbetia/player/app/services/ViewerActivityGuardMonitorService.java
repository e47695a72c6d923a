/*
 * Runs a watchdog service that kills a player process once it stops sending heartbeats. A
 * ViewMonitor in the player reposts itself on a View every PING_INTERVAL ms, and through
 * GuardMonitorServiceClient it sends start, ping and stop intents carrying its pid. onStartCommand
 * dispatches each action to the synchronized startMonitor, pingMonitor or stopMonitor. The
 * processMonitor field holds at most one ProcessGuardMonitor, whose thread wakes every two
 * intervals and compares the last ping time with a deadline. When the deadline has passed, it
 * calls restartProcess, which stops the monitor, requests a fast start and kills the watched pid.
 */
package com.evbetia.player.app.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;
import android.view.View;

import com.evbetia.player.app.App;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.quicksign.android.player.R;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class ViewerActivityGuardMonitorService extends Service {
    private static final String ALIVE_GUARD_MONITOR_PING = "ALIVE_GUARD_MONITOR_PING";
    private static final String ALIVE_GUARD_MONITOR_START = "ALIVE_GUARD_MONITOR_START";
    private static final String ALIVE_GUARD_MONITOR_START_SERVICE = "ALIVE_GUARD_MONITOR_START_SERVICE";
    private static final String ALIVE_GUARD_MONITOR_STOP = "ALIVE_GUARD_MONITOR_STOP";
    private static final String ALIVE_GUARD_MONITOR_STOP_SERVICE = "ALIVE_GUARD_MONITOR_STOP_SERVICE";
    /**
     * Heartbeat period in milliseconds, read by both ends: the view pings every 30000 ms, and the
     * monitor thread checks every 60000 ms and treats more than 70000 ms without a ping as
     * expired.
     */
    public static int PING_INTERVAL = 30000;
    static final int serviceIcon = R.drawable.guardmonitor;
    static final int serviceId = IApplicationServices.GuardMonitorService_id;
    static final String serviceTag = ViewerActivityGuardMonitorService.class.getName();
    /**
     * Holds no state, so one static instance serves every caller.
     */
    static GuardMonitorServiceClient runtimeClient = new GuardMonitorServiceClient();
    private ProcessGuardMonitor processMonitor;

    public interface IGuardMonitorServiceClient {
        IViewMonitor createViewMonitor();

        void guardMonitorPing(Context context);

        void guardMonitorStart(Context context);

        void guardMonitorStartService(Context context);

        void guardMonitorStop(Context context);

        void guardMonitorStopService(Context context);
    }

    public interface IViewMonitor {
        void start(View view);

        void stop();
    }

    /**
     * Called after each ping, so the log recorder's keepAlive runs on every heartbeat.
     */
    private void keepServicesAlive() {
        AndroidAppContext.getInstance().getApplicationServices().getLogRecorder().keepAlive(getApplicationContext());
    }

    private synchronized void startForeground(String text) {
        startForeground(serviceId, AndroidAppContext.buildNotification(getApplicationContext(), serviceIcon, "Signage Guard Monitor", text, false));
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        // Goes foreground with an empty text when keep-alive restarts are enabled or on SDK 26 and
        // above; start, ping and restart replace the text later.
        if (AppContext.sharedStore().isRestartKeepAlive() || AndroidAppContext.isSdk26Plus()) {
            startForeground("");
        }
    }

    @Override // android.app.Service
    public void onDestroy() {
        super.onDestroy();
        synchronized (this) {
            // Passing 0 stops whichever monitor is running without the pid-mismatch warning.
            stopMonitor(0);
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The null check is needed because START_STICKY lets the system recreate the service and
        // call this method with a null intent.
        if (intent != null) {
            try {
                String action = intent.getAction();
                AppContext.logger().trace(this, "Received " + action + " service pid=" + Process.myPid());
                // A missing pid extra reads as 0, which the monitor treats as unknown: it never
                // replaces the watched pid and is never killed.
                int pid = intent.getIntExtra("pid", 0);
                if (ALIVE_GUARD_MONITOR_PING.equals(action)) {
                    pingMonitor(pid);
                    keepServicesAlive();
                } else if (ALIVE_GUARD_MONITOR_START.equals(action)) {
                    startMonitor(pid);
                } else if (ALIVE_GUARD_MONITOR_STOP.equals(action)) {
                    stopMonitor(pid);
                } else if (ALIVE_GUARD_MONITOR_STOP_SERVICE.equals(action)) {
                    stopMonitor(pid);
                    // The check thread is interrupted before the service stops itself.
                    stopSelf();
                } else if (ALIVE_GUARD_MONITOR_START_SERVICE.equals(action)) {
                    // starting the service is all this action does
                }
            } catch (Throwable th) {
                AppContext.logger().error(this, "error in onStartCommand", th);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which keeps the
        // guard running.
        return START_STICKY;
    }

    private synchronized void startMonitor(int pid) {
        // Any earlier monitor is stopped first, so at most one check thread runs; when keep-alive
        // restarts are disabled, no new monitor is created at all.
        stopMonitor(0);
        if (AppContext.sharedStore().isRestartKeepAlive()) {
            startForeground("Player guard service is started");
            AppContext.logger().debug(this, "startMonitor " + pid);
            this.processMonitor = new ProcessGuardMonitor(pid);
            this.processMonitor.start();
            return;
        }
        AppContext.logger().debug(this, "startMonitor " + pid + ": already running, discard");
    }

    private synchronized void stopMonitor(int pid) {
        AppContext.logger().trace(this, "stopMonitor " + pid);
        ProcessGuardMonitor monitor = this.processMonitor;
        if (monitor != null) {
            monitor.stop(pid);
            this.processMonitor = null;
        }
    }

    /**
     * A ping that finds no monitor starts one for that pid, so the next heartbeat recovers a lost
     * start intent or a recreated service.
     */
    private synchronized void pingMonitor(int pid) {
        startForeground("Guard service is started");
        AppContext.logger().trace(this, "pingMonitor " + pid);
        ProcessGuardMonitor monitor = this.processMonitor;
        if (monitor != null) {
            monitor.ping(pid);
        } else {
            startMonitor(pid);
        }
    }

    /**
     * Runs on the monitor's own thread: stopMonitor(0) interrupts that thread and clears the
     * field, so its loop ends after this check, and a later ping starts a fresh monitor. With pid
     * 0 nothing is killed and only the log entries remain.
     */
    private void restartProcess(int pid) {
        startForeground("Guard service is started");
        stopMonitor(0);
        if (pid != 0) {
            AppContext.logger().info(this, "killing process " + pid);
            App.requestFastStart(getApplicationContext(), 5000);
            try {
                Process.killProcess(pid);
            } catch (Throwable th) {
                AppContext.logger().info(this, "error killing expired process " + th);
            }
        }
        AppContext.logger().info(this, "requesting player start");
    }

    protected static IGuardMonitorServiceClient getRuntimeClient() {
        return runtimeClient;
    }

    boolean isLogDebug() {
        return true;
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Watches one pid: the service side updates pingTime and monitoredPid through ping while the
     * check thread reads them, hence the atomic fields.
     */
    private class ProcessGuardMonitor implements Runnable {
        AtomicBoolean isStopped = new AtomicBoolean(false);
        AtomicInteger monitoredPid;
        /**
         * Starts at Long.MIN_VALUE, but start sets it to the current time before the thread runs,
         * so the first check measures from the start.
         */
        AtomicLong pingTime = new AtomicLong(Long.MIN_VALUE);
        Thread thread;

        public ProcessGuardMonitor(int pid) {
            this.monitoredPid = new AtomicInteger(pid);
        }

        public void run() {
            if (ViewerActivityGuardMonitorService.this.isLogDebug()) {
                AppContext.logger().debug(this, "monitor check thread is started for pid=" + this.monitoredPid.get());
            }
            try {
                // Sleeps before checking, so the first check comes one full double interval after
                // start; stop interrupts the sleep, and the caught InterruptedException ends the
                // loop.
                while (!this.isStopped.get() && !this.thread.isInterrupted()) {
                    Thread.sleep((long) (ViewerActivityGuardMonitorService.PING_INTERVAL * 2));
                    checkProcess();
                }
            } catch (InterruptedException e) {
            }
            this.isStopped.set(true);
            this.thread = null;
        }

        private void checkProcess() {
            int pid = this.monitoredPid.get();
            long ms = SystemClock.elapsedRealtime() - this.pingTime.get();
            // Example with the default interval: a last ping 75000 ms ago exceeds 2 * 30000 +
            // 10000 = 70000 and triggers a restart, while 65000 ms only logs at debug level. The
            // extra 10000 ms is a margin beyond the 60000 ms check period.
            if (ms > ((long) (ViewerActivityGuardMonitorService.PING_INTERVAL * 2)) + 10000) {
                AppContext.logger().info(this, "monitor check: ping on " + pid + " expired, last seen before " + ms + " ms");
                ViewerActivityGuardMonitorService.this.restartProcess(pid);
            } else if (AppContext.logger().isDebug(this)) {
                AppContext.logger().debug(this, "monitor check: process " + pid + " is alive, last ping before " + ms + " ms");
            }
        }

        public void start() {
            this.pingTime.set(SystemClock.elapsedRealtime());
            this.isStopped.set(false);
            this.thread = new Thread(this);
            this.thread.start();
        }

        public void stop(int pid) {
            // A warning is logged only when a running monitor is asked to stop with a different
            // non-zero pid; the monitor is stopped either way.
            if (!this.isStopped.get() && !(pid == this.monitoredPid.get() || pid == 0)) {
                AppContext.logger().warn(this, "monitor.stop(): pid=" + pid + " differs from monitored pid=" + this.monitoredPid.get());
            }
            Thread monitorThread = this.thread;
            if (monitorThread != null) {
                monitorThread.interrupt();
            }
            this.isStopped.set(true);
            this.thread = null;
        }

        public void ping(int pid) {
            // A different pid is taken as the player now running in a new process, so the monitor
            // follows it; pid 0 keeps the old pid but still counts as a ping.
            if (pid != this.monitoredPid.get()) {
                AppContext.logger().warn(this, "monitor.ping(): new pid=" + pid + " differs from monitored pid=" + this.monitoredPid.get() + ", assuming new pid");
                if (pid != 0) {
                    this.monitoredPid.set(pid);
                }
            }
            this.pingTime.set(SystemClock.elapsedRealtime());
        }
    }

    /**
     * Each call sends an explicit intent to the service carrying the caller's own pid and one
     * action; send logs and swallows any failure, so callers never see an exception.
     */
    private static class GuardMonitorServiceClient implements IGuardMonitorServiceClient {

        @Override // com.evbetia.player.app.services.ViewerActivityGuardMonitorService.IGuardMonitorServiceClient
        public void guardMonitorStart(Context context) {
            Intent intent = new Intent(context, ViewerActivityGuardMonitorService.class);
            intent.putExtra("pid", Process.myPid());
            send(context, intent, ViewerActivityGuardMonitorService.ALIVE_GUARD_MONITOR_START);
        }

        @Override // com.evbetia.player.app.services.ViewerActivityGuardMonitorService.IGuardMonitorServiceClient
        public void guardMonitorStop(Context context) {
            Intent intent = new Intent(context, ViewerActivityGuardMonitorService.class);
            intent.putExtra("pid", Process.myPid());
            send(context, intent, ViewerActivityGuardMonitorService.ALIVE_GUARD_MONITOR_STOP);
        }

        @Override // com.evbetia.player.app.services.ViewerActivityGuardMonitorService.IGuardMonitorServiceClient
        public void guardMonitorPing(Context context) {
            Intent intent = new Intent(context, ViewerActivityGuardMonitorService.class);
            intent.putExtra("pid", Process.myPid());
            send(context, intent, ViewerActivityGuardMonitorService.ALIVE_GUARD_MONITOR_PING);
        }

        @Override // com.evbetia.player.app.services.ViewerActivityGuardMonitorService.IGuardMonitorServiceClient
        public void guardMonitorStopService(Context context) {
            Intent intent = new Intent(context, ViewerActivityGuardMonitorService.class);
            intent.putExtra("pid", Process.myPid());
            send(context, intent, ViewerActivityGuardMonitorService.ALIVE_GUARD_MONITOR_STOP_SERVICE);
        }

        @Override // com.evbetia.player.app.services.ViewerActivityGuardMonitorService.IGuardMonitorServiceClient
        public void guardMonitorStartService(Context context) {
            Intent intent = new Intent(context, ViewerActivityGuardMonitorService.class);
            intent.putExtra("pid", Process.myPid());
            send(context, intent, ViewerActivityGuardMonitorService.ALIVE_GUARD_MONITOR_START_SERVICE);
        }

        @Override // com.evbetia.player.app.services.ViewerActivityGuardMonitorService.IGuardMonitorServiceClient
        public IViewMonitor createViewMonitor() {
            // Each view monitor receives this client and uses it to send its start, ping and stop
            // intents.
            return new ViewMonitor(this);
        }

        private void send(Context context, Intent intent, String action) {
            try {
                if (AppContext.logger().isTrace(this)) {
                    AppContext.logger().trace(ViewerActivityGuardMonitorService.class, "sending " + action + " from " + Process.myPid());
                }
                intent.setAction(action);
                AndroidAppContext.startService(context, intent);
            } catch (Throwable th) {
                AppContext.logger().error(ViewerActivityGuardMonitorService.class, "error communicating with service", th);
            }
        }
    }

    public static class ViewMonitor implements Runnable, IViewMonitor {
        IGuardMonitorServiceClient serviceClient;
        View view;

        public ViewMonitor(IGuardMonitorServiceClient serviceClient) {
            this.serviceClient = serviceClient;
        }

        @Override // com.evbetia.player.app.services.ViewerActivityGuardMonitorService.IViewMonitor
        public void start(View view) {
            // One ViewMonitor drives one view; starting it twice without a stop in between throws.
            if (this.view != null) {
                throw new RuntimeException("monitor already started on view");
            }
            this.view = view;
            try {
                this.serviceClient.guardMonitorStart(view.getContext());
                // The first heartbeat is posted PING_INTERVAL after the start intent, and each run
                // reposts itself, giving a ping every 30000 ms on the view's thread.
                this.view.postDelayed(this, (long) ViewerActivityGuardMonitorService.PING_INTERVAL);
            } catch (Throwable th) {
                AppContext.logger().error("ViewMonitor", "error invoking start", th);
                // Clearing the view on failure lets start be called again and keeps run from
                // pinging.
                this.view = null;
            }
        }

        @Override // com.evbetia.player.app.services.ViewerActivityGuardMonitorService.IViewMonitor
        public void stop() {
            if (this.view != null) {
                try {
                    // Cancelling the pending run ends the ping chain; each step has its own try,
                    // so a failure in one still lets the stop intent be sent and the view be
                    // cleared.
                    this.view.removeCallbacks(this);
                } catch (Throwable th) {
                    AppContext.logger().warn("ViewMonitor", "error removing callbacks");
                }
                try {
                    AppContext.logger().debug("ViewMonitor", "stopping guard monitor");
                    this.serviceClient.guardMonitorStop(this.view.getContext());
                } catch (Throwable th2) {
                    AppContext.logger().error("ViewMonitor", "error invoking stop", th2);
                }
                this.view = null;
            }
        }

        public void run() {
            if (this.view != null) {
                try {
                    this.serviceClient.guardMonitorPing(this.view.getContext());
                    this.view.postDelayed(this, (long) ViewerActivityGuardMonitorService.PING_INTERVAL);
                } catch (Throwable th) {
                    AppContext.logger().error("ViewMonitor", "error invoking ping", th);
                    // After a failed ping the view is cleared and nothing is reposted, so pings
                    // stop and the service's monitor may then find the process expired.
                    this.view = null;
                }
            }
        }
    }
}
