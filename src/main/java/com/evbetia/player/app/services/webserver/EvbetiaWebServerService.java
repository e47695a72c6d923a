/*
 * Runs the embedded NanoHTTPD-based web server from a JobIntentService and holds the running
 * server and its manager in static fields. enqueueWork queues a start; onHandleWork runs on the
 * job's worker thread and takes the class lock that the static synchronized stopWork also uses, so
 * a start and a stop never interleave. Each start stops any server still held before creating a
 * new one on the requested port.
 */
package com.evbetia.player.app.services.webserver;

import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.evbetia.player.app.conf.AppContext;
import fi.iki.elonen.NanoHTTPD;
import com.evbetia.player.app.webserver.EvbetiaHTTPD;
import com.evbetia.player.app.webserver.EvbetiaHTTPDManager;

public class EvbetiaWebServerService extends JobIntentService {
    private final static String TAG = "EvbetiaWebServerService";

    private static EvbetiaHTTPDManager manager;
    private static EvbetiaHTTPD evbetiaHTTPD;
    private static final int JOB_ID = 1;

    public static void enqueueWork(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, EvbetiaWebServerService.class, JOB_ID, intent);
    }

    public static synchronized void stopWork() {
        // Works on a local copy of the static field; does nothing when no server is held.
        NanoHTTPD httpd = evbetiaHTTPD;
        if (httpd != null) {
            httpd.stop();

            EvbetiaHTTPDManager currentManager = manager;
            if (currentManager != null) {
                currentManager.resetCounter();
            }

            manager = null;
            evbetiaHTTPD = null;
            AppContext.logger().info(TAG, "stopWebServer successful");
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        synchronized (EvbetiaWebServerService.class) {
            startWebServer(intent);
        }
    }

    private void startWebServer(Intent intent) {
        // Falls back to the stored preference port when the intent carries no PORT extra.
        int port = intent.getIntExtra(EvbetiaWebServerServiceClient.PORT, AppContext.getInstance().getSharedStore().getPrefWebServerPort());
        // Replaces the static references. Any server still set is stopped first.
        stopWork();
        manager = new EvbetiaHTTPDManager(AppContext.getInstance());
        evbetiaHTTPD = new EvbetiaHTTPD(port, manager);

        try {
            if (!evbetiaHTTPD.isAlive()) {
                // Tags this thread's socket traffic for TrafficStats accounting, using the thread
                // id as the tag.
                TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
                evbetiaHTTPD.start();
                AppContext.logger().info(TAG, "startWebServer successful");
            }
        } catch (Exception e) {
            // On failure the server is stopped and its counter reset, but the static references
            // stay set until the next stopWork.
            AppContext.logger().error(TAG, "web server start error", e);
            evbetiaHTTPD.stop();
            manager.resetCounter();
        }
    }
}
