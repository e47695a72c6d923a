/*
 * Contract for starting, stopping and restarting the web server service for a context and port.
 */
package com.evbetia.player.app.services.webserver;

import android.content.Context;

public interface IEvbetiaWebServerServiceClient {
    void startWebServerService(Context context, int port);
    void stopWebServerService(Context context);
    void restartWebServer(Context context, int port);
}
