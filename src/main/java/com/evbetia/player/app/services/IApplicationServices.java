/*
 * Lists how callers obtain each background service's client, together with numeric ids for the
 * services.
 */
package com.evbetia.player.app.services;

import com.evbetia.player.app.services.restore.ViewerRestoreService;
import com.evbetia.player.app.services.webserver.IEvbetiaWebServerServiceClient;

public interface IApplicationServices {

  /**
   * Ids step by 5 from 10000. LogRecorderService uses its id as its foreground notification id, so
   * these values must stay distinct.
   */
  final static int GuardMonitorService_id = 10000;
  final static int ViewerRestoreClientService_id = 10005;
  final static int NotificationQueueService_id = 10010;
  final static int LogRecorderService_id = 10015;
  final static int ManageConsoleService_id = 10020;
  final static int PlayerApiService_id = 10025;

  ViewerActivityGuardMonitorService.IGuardMonitorServiceClient getGuardMonitor();
  ViewerRestoreService.IViewerRestoreClient getViewerRestore();
  NotificationQueueService.INotificationQueueServiceClient getNotificationQueue();
  LogRecorderService.ILogRecorderServiceClient getLogRecorder();
  ManageConsoleService.IManageConsoleServiceClient getManageConsole();
  IEvbetiaWebServerServiceClient getWebServerServiceClient();

}
