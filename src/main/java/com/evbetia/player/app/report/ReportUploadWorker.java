/*
 * Uploads queued media report files and monitor data (player info, player updates and play-state
 * status) to a collector service, all from one scheduled executor. start builds the collector
 * client and schedules two runners that reschedule themselves: media uploads begin after 20 s and
 * repeat every report period, and monitor updates begin after 1 s and repeat every 8 s. Each
 * runner reschedules only while getUploadExecutor returns a live executor, so stop ends both loops
 * by clearing that field before shutting the executor down. Before shutting down, stop queues one
 * last status send and waits up to about ten seconds for it to finish.
 */
package com.evbetia.player.app.report;

import com.evbetia.collector.client.ReportCollectorClient;
import com.evbetia.collector.data.IMonitorPlayerInfo;
import com.evbetia.collector.data.IMonitorPlayerUpdate;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.TimeProvider;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

public class ReportUploadWorker extends Loggable {
    /**
     * Lets only the first stop call do the shutdown, since getAndSet(true) returns false just
     * once; start sets it back to false.
     */
    AtomicBoolean isTerminated = new AtomicBoolean(false);

    /**
     * Last state the collector accepted, or "error" after any non-null response, so that the next
     * real state always counts as a change.
     */
    String lastPlayState="";

    /**
     * elapsedRealtime of the last status attempt; failure paths push it forward, which delays the
     * next allowed send.
     */
    long lastStateUpdate =0l;
    int statusFailCount=0;

    IAppContext appContext;
    ReportQueueWorker reportQueue;
    PlayerInfoManager playerInfoManager;

    ScheduledExecutorService uploadExecutor;
    /**
     * Milliseconds between media uploads, taken from the app context in start.
     */
    long reportPeriod;
    long monitorPeriod;
    long monitorUpdateMaxInterval;
    UploadMediaReportsRunner uploadMediaReportsRunner;
    UpdateInfoRunner updatePlayerInfoRunner;

    ReportCollectorClient collectorClient;

    /**
     * When false, the media runner skips uploading but keeps polling every 10 s, so uploads resume
     * without restarting the worker.
     */
    AtomicBoolean isMediaReportUploadActive = new AtomicBoolean(true);

    class UploadMediaReportsRunner implements Runnable {
        /**
         * Remembers the previous active state so each switch between active and inactive is logged
         * only once.
         */
        AtomicBoolean isUploadWasActive = new AtomicBoolean(true);

        @Override
        public void run() {
            try {
                // Tags this thread's traffic with 7, unlike the 6 used for monitor traffic.
                Platform.INSTANCE.setThreadTrafficStatsTag(7);
                if (isMediaReportUploadActive()) {
                    if (!isUploadWasActive.get()) {
                        logDebug("media report upload is active");
                        isUploadWasActive.set(true);
                    }
                    uploadMediaReports();
                    ScheduledExecutorService executor = getUploadExecutor();
                    if (executor != null && !executor.isShutdown()) {
                        // Rescheduling after the upload returns measures the period from the end
                        // of one upload to the start of the next, so slow uploads never overlap.
                        executor.schedule(UploadMediaReportsRunner.this, reportPeriod, TimeUnit.MILLISECONDS);
                    } else {
                        logDebug("executor was shut down, skipping report upload rescheduling");
                    }
                } else {
                    if (isUploadWasActive.get()) {
                        logDebug("media report upload is inactive");
                        isUploadWasActive.set(false);
                    }
                    //check in 10 seconds
                    ScheduledExecutorService executor = getUploadExecutor();
                    if (executor != null && !executor.isShutdown()) {
                        executor.schedule(UploadMediaReportsRunner.this, 10000, TimeUnit.MILLISECONDS);
                    }
                }
            } catch (Throwable e) {
                // The catch does not reschedule, so a throwable raised before the schedule call
                // ends this runner's loop.
                logUploadException("error sending media report", e);
            }
        }
    }

    /**
     * Written by the terminate runner on the executor thread and polled by stop on the caller's
     * thread, so it is volatile.
     */
    volatile boolean terminateRunnerExecuted = false;
    class UpdateMonitorTerminateRunner implements Runnable {
        @Override
        public void run() {
            Platform.INSTANCE.setThreadTrafficStatsTag(6);
            logTrace("UpdateMonitorTerminateRunner is starting");
            try {
                if(!terminateRunnerExecuted) {
                    updateMonitorStatus();
                }
            } catch (Throwable e) {
                logUploadException("error sending termination status", e);
            }
            // Set even when the send threw, so stop stops waiting either way.
            terminateRunnerExecuted = true;
            logTrace("UpdateMonitorTerminateRunner is finished");
        }
    }


    class UpdateInfoRunner implements Runnable {
        @Override
        public void run() {
            try {
                Platform.INSTANCE.setThreadTrafficStatsTag(6);
                updatePlayerInfo();
                ScheduledExecutorService executor = getUploadExecutor();
                if (executor != null && !executor.isShutdown()) {
                    executor.schedule(UpdateInfoRunner.this, monitorPeriod, TimeUnit.MILLISECONDS);
                } else {
                    logDebug("executor was shut down, skipping monitor info rescheduling");
                }
            } catch (Throwable e) {
                logUploadException("error sending player info", e);
            }
        }
    }

    /**
     * Synchronized to match the block in stop that nulls the field, so runners see the cleared
     * executor and stop rescheduling.
     */
    synchronized ScheduledExecutorService getUploadExecutor() {
        return uploadExecutor;
    }

    synchronized ReportQueueWorker getReportQueue() {
        return reportQueue;
    }

    /**
     * A null uploadMediaReportsRunner means not started; stop nulls it again, which allows a later
     * restart. playerInfoManager is created only once and kept across restarts.
     */
    synchronized void start(final ReportQueueWorker reportQueue, IAppContext appContext) {
        if (uploadMediaReportsRunner == null) {
            collectorClient = new ReportCollectorClient(appContext.getPlayerInfo().getPlayerId(), new ReportCollectorClient.ITimeProvider() {
                @Override
                public long getCurrentTime() {
                    return TimeProvider.DEFAULT_TIME_PROVIDER.getCurrentTime();
                }
            });
            // appContext must be set before createExecutor, which reads it.
            this.appContext = appContext;
            this.reportQueue = reportQueue;
            if (playerInfoManager == null) {
                playerInfoManager = new PlayerInfoManager();
                playerInfoManager.init();
            }
            uploadMediaReportsRunner = new UploadMediaReportsRunner();
            updatePlayerInfoRunner = new UpdateInfoRunner();
            logInfo("starting report uploader");
            logInfo("monitor report=" + appContext.getMonitorReportUrl());
            logInfo("media report=" + appContext.getMediaReportUrl());

            uploadExecutor = createExecutor();
            isTerminated.set(false);
            // Monitor status is sent at least every 480000 ms even if the state never changes, and
            // monitor data is checked every 8000 ms.
            monitorUpdateMaxInterval = 480000;//8 min
            monitorPeriod = 8000;
            reportPeriod = appContext.getReportInteval();

            // Media uploads start after 20 s and monitor updates after 1 s.
            uploadExecutor.schedule(uploadMediaReportsRunner, 20000, TimeUnit.MILLISECONDS);
            uploadExecutor.schedule(updatePlayerInfoRunner, 1000, TimeUnit.MILLISECONDS);
            if(isLogDebug()) {
                logDebug("report uploader started");
            }
        }else{
            logWarning("start: already started");
        }
    }

    void stop(IAppContext appContext) {
        if(!isTerminated.getAndSet(true)) {
            ScheduledExecutorService executorToStop = null;
            synchronized (this) {
                // Swapped under the lock, so later getUploadExecutor calls from the runners return
                // null and neither loop reschedules.
                executorToStop = uploadExecutor;
                uploadExecutor = null;
            }
            if (executorToStop != null) {
                if (isLogDebug()) {
                    logDebug("stopping report uploader...");
                }
                //report termination to the monitor
                terminateRunnerExecuted = false;
                // Queued before shutdown, so it is accepted and runs after any task already
                // running on the executor.
                executorToStop.execute(new UpdateMonitorTerminateRunner());
                executorToStop.shutdown();


                try {
                    // Up to 100 waits of 100 ms, about 10 s in total, with a trace line every 20th
                    // wait (about every 2 s).
                    for (int i = 0; i < 100 && !terminateRunnerExecuted; ++i) {
                        if(i % 20 == 0){
                            logTrace("waiting for pool termination");
                        }
                        executorToStop.awaitTermination(100, TimeUnit.MILLISECONDS);
                    }
                    // Snapshot taken so the check below can tell whether the status send only
                    // finished during the forced shutdown.
                    boolean terminated = terminateRunnerExecuted;
                    if (!terminated) {
                        logWarning("termination status send didn't complete gracefully");
                    }

                    if (!executorToStop.isTerminated()) {
                        // Interrupts running tasks, then waits 2 s and, if needed, up to 30 s
                        // more.
                        executorToStop.shutdownNow();
                        executorToStop.awaitTermination(2l, TimeUnit.SECONDS);
                        if (!executorToStop.isTerminated()) {
                            if (isLogDebug()) {
                                logDebug("upload executor didn't shut down gracefully, waiting more");
                            }
                            executorToStop.awaitTermination(30, TimeUnit.SECONDS);
                            if (isLogDebug()) {
                                logDebug("upload executor didn't shut down gracefully, giving up");
                            }
                        }
                    }
                    if (!terminated && terminateRunnerExecuted) {
                        logInfo("termination status finally sent gracefully");
                    }
                } catch (Exception e) {
                    logError("report upload executor termination error", e);
                    executorToStop.shutdownNow();
                }
                logInfo("report uploader stopped");
                // Cleared so start can build new runners.
                uploadMediaReportsRunner = null;
                updatePlayerInfoRunner = null;
            } else {
                logWarning("stop: not running");
            }
        }
    }

    public boolean isTerminated(){
        return isTerminated.get();
    }

    protected void uploadMediaReports(){
        ReportQueueWorker repQueue = getReportQueue();
        if(repQueue == null) {
            return;
        }
        // The iterator goes to the client as it is; an empty queue only logs at trace level.
        Iterator<File> it = repQueue.getReportFiles();

        if(!it.hasNext()){
            if(isLogTrace()) {
                logTrace("no media reports to upload");
            }
        }else{
            try {
                collectorClient.uploadMediaReportData(appContext.getMediaReportUrl(), it);
            } catch (Exception e) {
                logClientError("error uploading media reports ", e);
            }
        }
    }

    /**
     * Sends at most one item per tick, in priority order: changed player info, then a changed
     * player update, then a status update. After info uploads, any changed update is recorded as
     * uploaded without being sent itself. A failed upload records nothing.
     */
    protected void updatePlayerInfo(){
        IMonitorPlayerInfo info = playerInfoManager.getLastPlayerInfoIfChanged();
        if(info != null){
            if(uploadMonitorData(info)){
                playerInfoManager.setLastUploadedPlayerInfo(info);
                final IMonitorPlayerUpdate update = playerInfoManager.getLastPlayerUpdateIfChanged();
                if(update != null){
                    playerInfoManager.setLastUploadedPlayerUpdate(update);
                }
                if(isLogTrace()) {
                    logTrace("uploaded monitor info");
                }
            }
        }else{
            IMonitorPlayerUpdate update = playerInfoManager.getLastPlayerUpdateIfChanged();
            if(update != null) {
                if(uploadMonitorData(update)){
                    playerInfoManager.setLastUploadedPlayerUpdate(update);
                    if(isLogTrace()) {
                        logTrace("uploaded monitor update");
                    }
                }
            }else{
                updateMonitorStatus();
            }
        }
    }

    protected void updateMonitorStatus(){
        // A status is sent only after info has been uploaded and either the state changed more
        // than 5000 ms after the last attempt or 480000 ms have passed. For example, a change 3 s
        // after a send is skipped and sent on a later tick once more than 5 s have passed.
        String cur_state = playerInfoManager.getPlayerState();
        long stateUpdateInterval = TimeProvider.elapsedRealtime() - lastStateUpdate;
        if(((!StringUtils.equals(cur_state, lastPlayState) && stateUpdateInterval > 5000) //excessive state change, limit update rate
                || stateUpdateInterval > monitorUpdateMaxInterval)//time to report state anyway
                && playerInfoManager.hasUploadedPlayerInfo()){//monitor is expecting info upload first

            // Stamped before the call, so slow or failing calls still count toward the rate limit.
            lastStateUpdate = TimeProvider.elapsedRealtime();//set update time to absolute interval next loop
            try {
                final String result = collectorClient.updateMonitorStatus(appContext.getMonitorReportUrl(), cur_state);
                // A null result means the status was accepted.
                if(result == null) {
                    lastPlayState = cur_state;
                    if(isLogTrace()) {
                        logTrace("sent monitor status '"+cur_state+"'");
                    }
                }else{
                    lastPlayState = "error";
                    // fall back to 1 minute because of error
                    lastStateUpdate += 60000;
                    if(!result.equals("monitor.info.request")){
                        // Thrown into the catch below, which adds another 10 s, so unexpected
                        // responses back off about 75 s in total.
                        throw new Exception("unexpected status update response "+result);
                    }
                    //retrigger info update
                    if(isLogTrace()) {
                        logTrace("monitor upload returned MONITOR_REQUEST_INFO, set info to forced");
                    }
                    // Forces player info to be uploaded again on a later tick, before further
                    // status updates.
                    playerInfoManager.setInfoForced(true);
                }
            } catch (Exception e) {
                // A plain failure allows the next change-driven send after about 15 s.
                lastStateUpdate += 10000;//wait for 10 secs
                logClientError("error updating monitor player status ", e);
            }
        }else{
            if(isLogTrace() && !StringUtils.equals(cur_state, lastPlayState)){
                logTrace("monitor status change is in update delta, skipping ("+lastPlayState+"->"+cur_state+")");
            }
        }
    }

    /**
     * Returns true only if the client call did not throw. IO errors are logged at debug level,
     * with every message in the cause chain joined by commas, and only once the time provider has
     * server time; before that they are silent.
     */
    private boolean uploadMonitorData(IMonitorPlayerUpdate update){
        try {
            collectorClient.uploadMonitorInfoData(appContext.getMonitorReportUrl(), update);
            return true;
        } catch(IOException e) {
            if(TimeProvider.DEFAULT_TIME_PROVIDER.hasServerTime()) {
                String messages = "" + e.getMessage();
                Throwable cause = e.getCause();
                while (cause != null) {
                    messages += ", " + cause.getMessage();
                    cause = cause.getCause();
                }
                logDebug("io ERROR uploading player info in uploadMonitorData: " + messages);
            }
        } catch (Exception e) {
            logClientError("error uploading player info ", e);
        }
        return false;
    }

    /**
     * Creates the executor through the app context's update manager and detaches it there before
     * returning it.
     */
    protected ScheduledExecutorService createExecutor(){
        ScheduledExecutorService executor = appContext.getUpdateManager()
                .createSingleThreadExecutor(ReportUploadWorker.class.getSimpleName(), 2);
        appContext.getUpdateManager().detachExecutor(executor);
        return executor;
    }

    /**
     * Prints to standard error: IO exceptions as a single line, anything else with its stack
     * trace.
     */
    protected void logUploadException(String message, Throwable e){
        if (e instanceof IOException) {
            System.err.println(message + " " + e);
        } else {
            System.err.println(message);
            e.printStackTrace();
        }
    }

    /**
     * Read by the media runner on each run, so a change applies from the next run.
     */
    public void setMediaReportUploadActive(boolean active){
        isMediaReportUploadActive.set(active);
    }
    public boolean isMediaReportUploadActive(){
        return isMediaReportUploadActive.get();
    }

    /**
     * The stack trace is logged only when debug logging is on; otherwise just the message and the
     * exception's text are logged.
     */
    private void logClientError(String message, Exception e) {
        if(!isLogDebug()){
            logError(message + " " + e);
        }else {
            logError(message, e);
        }
    }
}
