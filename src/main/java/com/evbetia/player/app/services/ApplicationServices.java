/*
 * Default IApplicationServices implementation. It holds no state; each getter hands back the
 * static client exposed by the matching service class, so callers can reach every service through
 * one object.
 */
package com.evbetia.player.app.services;

import com.evbetia.player.app.services.restore.ViewerRestoreService;
import com.evbetia.player.app.services.webserver.IEvbetiaWebServerServiceClient;
import com.evbetia.player.app.services.webserver.EvbetiaWebServerServiceClient;

public class ApplicationServices implements IApplicationServices {

  /**
   * String constants paired with the services; ViewerRestoreClientService_PNAME and
   * NotificationQueueService_id_PNAME both hold "main".
   */
  public static final String GuardMonitorService_PNAME = "MonitorAliveGuard";
  public static final String ViewerRestoreClientService_PNAME = "main";
  public static final String NotificationQueueService_id_PNAME = "main";
  public static final String LogRecorderService_id_PNAME = "LogRecorder";
  public static final String ManageConsoleService_id_PNAME = "ManageConsole";

  @Override
  public ViewerActivityGuardMonitorService.IGuardMonitorServiceClient getGuardMonitor() {
    return ViewerActivityGuardMonitorService.getRuntimeClient();
  }

  @Override
  public ViewerRestoreService.IViewerRestoreClient getViewerRestore() {
    return ViewerRestoreService.getRuntimeClient();
  }

  @Override
  public NotificationQueueService.INotificationQueueServiceClient getNotificationQueue() {
    return NotificationQueueService.getRuntimeClient();
  }

  @Override
  public LogRecorderService.ILogRecorderServiceClient getLogRecorder() {
    return LogRecorderService.getRuntimeClient();
  }

  @Override
  public ManageConsoleService.IManageConsoleServiceClient getManageConsole() {
    return ManageConsoleService.getRuntimeClient();
  }

  @Override
  public IEvbetiaWebServerServiceClient getWebServerServiceClient() {
    // The web server client comes from getClient() rather than a getRuntimeClient() accessor like
    // the others.
    return EvbetiaWebServerServiceClient.getClient();
  }
}
