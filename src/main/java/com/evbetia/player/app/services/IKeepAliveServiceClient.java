/*
 * Client that can prod its service to stay running; SERVICE_KEEP_ALIVE is the intent action used
 * for that.
 */
package com.evbetia.player.app.services;

import android.content.Context;

public interface IKeepAliveServiceClient {
  public static final String SERVICE_KEEP_ALIVE = "KEEP_SERVICE_ALIVE";

  public void keepAlive(Context context);
}
