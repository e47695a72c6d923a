/*
 * Keeps a network-time reading fresh on one daemon background thread and publishes it as an
 * immutable ClockInfo snapshot, which readers fetch without locking through a volatile field.
 * start runs the first update at once, or after a random delay of up to 15 seconds when spreadLoad
 * is set. Each update resolves the host and opens the UDP client if needed, fetches the time,
 * swaps in a new snapshot, logs the change and reschedules itself while the clock is started.
 * shutdown stops the executor and closes the client, and a later start builds a fresh executor.
 * Failures are kept in lastError, and a success clears it.
 */
package com.evbetia.player.util;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.ntp.ClockTime;
import com.evbetia.player.util.ntp.NTPUdpClient;
import com.evbetia.player.util.ntp.NtpClockTime;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * NTP clock updater class. Fetches time from the given NTP host in the background
 * and keeps the latest result in {@link #getClockInfo()}.
 */
public class NTPClock extends Loggable {

    /**
     * Pairs a fetched ClockTime with a trace flag that is fixed at construction: it is true if
     * tracing was requested, or if the logger traces the "NTP" tag or the NTPClock class.
     */
    public static class ClockInfo {
        public final ClockTime clock;
        final ILogger logger;
        public final boolean isTrace;

        public ClockInfo(ClockTime clock, boolean isTrace) {
            this.clock = clock;
            logger = AppContext.logger();
            // The logger's trace settings are read once here, so later changes reach only the
            // per-source check in isClockTrace.
            this.isTrace = isTrace || logger.isTrace("NTP") || logger.isTrace(NTPClock.class);
        }

        public long getTime() {
            return clock.getTime();
        }

        public boolean isInitialized() {
            return clock.isInitialized();
        }

        /**
         * Shows three clocks side by side: the NTP time, the local system time and the server
         * time. The server part prints N/A when serverCurrentTimeMillis returns zero or less.
         */
        public String getTracePrefix() {
            long t = getTime();
            long cl = System.currentTimeMillis();
            long sr = TimeProvider.serverCurrentTimeMillis();

            return "[NTP N(" + ClockTime.formatLogTime(t) + ") L(" + ClockTime.formatLogTime(cl) + ") " +
                "S(" +  (sr > 0 ? ClockTime.formatLogTime(sr) : " N/A") + ")] "; 
        }

        /**
         * The logger is looked up again on each call, so a per-source trace setting takes effect
         * without building a new snapshot.
         */
        public boolean isClockTrace(Object source) {
            ILogger logger = AppContext.logger();
            return isTrace || logger.isTrace(source);
        }

        /**
         * Writes at info level, so the message appears whenever the trace check passes, whatever
         * the logger's trace output settings are.
         */
        public void trace(Object self, String message) {
            if(isClockTrace(self)) {
                AppContext.logger().info(self, getTracePrefix() + message);   
            }
        }
    }

    /**
     * Shared starting snapshot wrapping ClockTime.EMPTY, so clockInfo is never null before the
     * first successful fetch.
     */
    static final ClockInfo emptyClockInfo = new ClockInfo(ClockTime.EMPTY, false);

    public final String host;

    public final int port;

    /**
     * Milliseconds, because update schedules it with TimeUnit.MILLISECONDS.
     */
    public final int updateInterval;

    final boolean isTrace;

    /**
     * When set, the first update gets a random delay and later updates repeat at a fixed
     * updateInterval instead of being aligned to minute boundaries.
     */
    final boolean spreadLoad;

    /**
     * Built once and reused for every schedule, including after a restart.
     */
    final Runnable updateTask;
    
    NTPUdpClient client;

    /**
     * Null means the client must be opened again. createClient sets it last, so a non-null address
     * means the client was opened.
     */
    InetAddress hostAddress;

    volatile Throwable lastError;

    ScheduledExecutorService executor;

    /**
     * Replaced as a whole object, so a reader always sees a clock and its trace flag that belong
     * together.
     */
    volatile ClockInfo clockInfo;

    volatile boolean isStarted = false;

    static FastDateFormat formatLogTime = FastDateFormat.getInstance("HH:mm:ss:SSS");

    public NTPClock(String url, int updateInterval, boolean isTrace, boolean spreadUpdatesLoad) throws URISyntaxException {

        final BasicThreadFactory.Builder builder = new BasicThreadFactory.Builder();
        builder.namingPattern("ntp-clock");
        builder.daemon(true);

        // A single thread means update runs never overlap, so update and createClient never race
        // each other.
        this.executor = Executors.newSingleThreadScheduledExecutor(builder.build());
        this.clockInfo = emptyClockInfo;

        updateTask = new Runnable() {
            @Override
            public void run() {
                // Tags this worker thread's network traffic through the platform layer before each
                // update.
                Platform.INSTANCE.setThreadTrafficStatsTag(512);
                update();
            }
        };

        this.updateInterval = updateInterval;
        this.isTrace = isTrace;
        this.spreadLoad = spreadUpdatesLoad;

        final URI hostUrl = new URI("ntp://" + url);
        host = hostUrl.getHost();
        port = hostUrl.getPort() > 0 ? hostUrl.getPort() : 123;
    }

    /**
     * Does nothing while already started. It holds the same monitor as shutdown and createClient.
     */
    public synchronized void start() {    	
        if(!isStarted) {
            isStarted = true;

            // An executor stopped by an earlier shutdown cannot accept tasks, so a restart needs a
            // new one.
            if(executor.isShutdown()) {
                executor = Executors.newSingleThreadScheduledExecutor(
                    new BasicThreadFactory.Builder().namingPattern("ntp-clock").daemon(true).build());
            }

            if(!spreadLoad) {
                executor.execute(updateTask);
    		}           
            else {
            	// to not make load on network use timeout 0-15 sec		
                executor.schedule(updateTask, (long)(15000 * Math.random()), TimeUnit.MILLISECONDS);            	            	
            }           
        }
    }

    /**
     * The next start reuses nothing from this one: hostAddress is reset so a new client is opened,
     * and start builds a new executor.
     */
    public synchronized void shutdown() {
        if(isStarted) {
            isStarted = false;
            executor.shutdown();

            if(client != null) {
                client.close();
                hostAddress = null;
            }
        }
    }

    /**
     * Runs on the executor thread; each run schedules the next one as its last step.
     */
    private void update() {
        try {
            createClient();
            final NtpClockTime clock = client.fetchTime(hostAddress, port, 6, 200);

            if(clock != null && clock.isInitialized()){
                // The previous snapshot is kept so the log can report how far the clock moved.
                final ClockInfo old = clockInfo;
                clockInfo = new ClockInfo(clock, isTrace);
                lastError = null;

                logUpdateInfo(clock, old.clock);                    
            }
            else {
                // result was not received
                throw new Exception("no valid results have been received");
            }
        }
        catch (Throwable e) {
            lastError = e;
            // Errors are reported only while started, so failures caused by shutdown stay out of
            // the log.
            if(isStarted()) {
                onError("[NTP update] failed to perform ntp update, last updated at [" + (clockInfo.isInitialized() ? ClockTime.formatLogDate(clockInfo.clock) : "never") +  "]", e);
            }
        }

        if(isStarted()) {
            // Retry delay used until a fetch has succeeded.
            long timeout = 10000;        

            if(clockInfo.isInitialized()){
                if(!spreadLoad) { // align the next update to a minute boundary at least 30 sec ahead
                    // Alignment uses the NTP time, not the local clock.
                    long t = clockInfo.getTime();
                    timeout = ((t + updateInterval)/60000) * 60000; // minute boundary at or before now + updateInterval
                    // Example with updateInterval 60000: t=145000 gives 205000, rounded down to
                    // 180000, which is 35000 ahead, so it is kept. t=155000 gives 180000, only
                    // 25000 ahead, so the next boundary 240000 is used and the delay is 85000.
                    if(timeout - t < 30000) { // minute is too close, step cautiously to next
                        timeout = (1 + (t + updateInterval)/60000) * 60000; 
                    }
                    timeout = timeout - t;
                }
                else { // fixed interval
                    timeout = updateInterval;
                }
            }

            executor.schedule(updateTask, timeout, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Checked again under the lock so start and shutdown cannot interleave with opening. After a
     * shutdown, isStarted is false and no client is opened.
     */
    private void createClient() throws UnknownHostException, SocketException {
        if(hostAddress == null) {

            // ready to shutdown
            synchronized(this) {
                if (hostAddress == null) {
                    if(isStarted) {
                        // A failed lookup propagates to update's catch and leaves hostAddress
                        // null, so the next run tries again.
                        final InetAddress address = InetAddress.getByName(host);
                        client = new NTPUdpClient(isTrace);
                        client.setDefaultTimeout(10000);
                        client.open();
                        hostAddress = address;
                    } else return;     
                }
            }
        }
    }

    /**
     * Local skew is NTP minus local, but server skew is server minus NTP, so the two have opposite
     * signs. For example, an NTP time 1000 ms ahead of both clocks logs local skew 1000 and server
     * skew -1000.
     */
    private void logUpdateInfo(NtpClockTime clock, ClockTime oldClock) {
        // Zero stands for "no previous reading" and is printed as N/A.
        final long oldClockTime = oldClock != null && oldClock.isInitialized() ? oldClock.getTime() : 0; 
        final long clockTime = clock.getTime();

        final long serverTime = TimeProvider.serverCurrentTimeMillis();
        final long systemTime = System.currentTimeMillis();

        logInfo(
            "clock update: new(" + ClockTime.formatLogDate(clockTime) + ", roundtrip " + clock.getNtpDelay() + "), " + 
            "old(" + (oldClockTime > 0 ? ClockTime.formatLogDate(oldClockTime) + ", delta " + (clockTime - oldClockTime) : "N/A") + "), " + 
            "local(" + ClockTime.formatLogDate(systemTime) + "," + "skew " + (clockTime - systemTime) + "), " + 
            "server(" + (serverTime > 0 ? ClockTime.formatLogDate(serverTime) + "," + "skew " + (serverTime - clockTime) : "N/A") + ")");
            
        if(isTrace) {
            logInfo("clock trace " + clock.getDebugInfo(oldClock));
        }
    }

    public synchronized boolean isStarted() {
        return isStarted;
    }

    /**
     * Before the first successful fetch this returns whatever ClockTime.EMPTY reports.
     */
    public long getTime(){
        return clockInfo.getTime();
    }

    public ClockInfo getClockInfo(){
        return clockInfo;
    }

    public boolean isUpdated() {
        return clockInfo.isInitialized();
    }

    protected void onError(String message, Throwable e) {
        // Uses the exception's message, or its simple class name when the message is null.
        logError(message + (e != null ? ", " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()) : " (no exception)"));
    }

    public Throwable getLastError() {
        // Null before any failure and after each successful update.
        return lastError;
    }
}
