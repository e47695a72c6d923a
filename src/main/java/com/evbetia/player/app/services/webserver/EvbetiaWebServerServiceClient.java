/*
 * Lazily created singleton that turns start, stop and restart requests into work for
 * EvbetiaWebServerService.
 */
package com.evbetia.player.app.services.webserver;

import android.content.Context;
import android.content.Intent;

import com.evbetia.player.app.conf.AppContext;

public class EvbetiaWebServerServiceClient implements IEvbetiaWebServerServiceClient {
    private static EvbetiaWebServerServiceClient sWebServerServiceClient;
    public static final String PORT = "PORT";

    @Override
    public void startWebServerService(Context context, int port) {
        // Out-of-range ports fall back to the stored preference: -1 or 70000 becomes that value,
        // while 0 and 65535 pass through.
        if (port < 0 || port > 65535) {
            port = AppContext.getInstance().getSharedStore().getPrefWebServerPort();
            AppContext.logger().warn("startWebServerService", "incorrect port number, changed to default");
        }

        Intent intent = new Intent(context, EvbetiaWebServerService.class);
        intent.putExtra(PORT, port);
        EvbetiaWebServerService.enqueueWork(context, intent);
    }

    @Override
    public void stopWebServerService(Context context) {
        // Stops synchronously on the caller's thread, unlike start, which is queued.
        EvbetiaWebServerService.stopWork();
    }

    @Override
    public void restartWebServer(Context context, int port) {
        // The stop happens at once and the start later on the worker thread, which also stops any
        // server it finds first.
        stopWebServerService(context);
        startWebServerService(context, port);
    }

    public static IEvbetiaWebServerServiceClient getClient() {
        if (sWebServerServiceClient == null) {
            sWebServerServiceClient = new EvbetiaWebServerServiceClient();
        }

        return sWebServerServiceClient;
    }

    /**
     * The next getClient call creates a fresh instance.
     */
    public static void clearClient() {
        sWebServerServiceClient = null;
    }
}
