/*
 * Android service that records logcat output into files under the app storage directory's
 * log/logcat folder. The static runtime client drives it through start, stop and keep-alive
 * intents. Recording happens only while the shared store's log-recorder flag is on. While
 * recording, a scheduled task restarts the recorder hourly with the same tag to split output
 * across files. A stop can delete the files and signals completion by writing "true" under
 * QUEUE_STOP_FINISH_NOTIFY in the notification queue, which the client polls. Recorder and
 * executor state are guarded by the service instance's monitor.
 */
package com.evbetia.player.app.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.LogcatRecorder;
import com.evbetia.player.util.FileUtil;
import com.quicksign.android.player.R;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

public class LogRecorderService extends Service {

  private static final String LOG_RECORD_START = "LOG_RECORD_START";
  private static final String LOG_RECORD_STOP = "LOG_RECORD_STOP";
  private static final String QUEUE_STOP_FINISH_NOTIFY = "QUEUE_LOG_FINISH_NOTIFY";

  /**
   * Single process-wide client returned through ApplicationServices.
   */
  private static final ILogRecorderServiceClient runtimeClient = new LogRecorderRuntimeClient();

  private static final String LOG_DIRECTORY = "log/logcat";

  static final int serviceId = IApplicationServices.LogRecorderService_id;
  static final int serviceIcon = R.drawable.logrecord;
  static final String serviceTag =  LogRecorderService.class.getName();
  static volatile boolean notificationStarted = false;
  /**
   * Created on the first recording start and shut down and nulled on stop; splitTask treats null
   * as "stop in progress".
   */
  ScheduledExecutorService splitExecutor;


  LogcatRecorder recorder = null;
  boolean isForeground = false;

  public interface ILogRecorderServiceClient extends IKeepAliveServiceClient {
    public void startRecord(Context context, String tag);
    public void stopRecord(Context context, boolean clean);
    public boolean isStoppedLogFinished(Context context);
    public File getLogDirectory();
  }

  protected static ILogRecorderServiceClient getRuntimeClient() {
    return runtimeClient;
  }

  private static File getLogDirectory() {
    return new File(AppContext.getInstance().getStorageDirectory(), LOG_DIRECTORY);
  }

  private synchronized boolean hasRecorder() {
    return recorder != null;
  }

  /**
   * Uses serviceId as the notification id, so repeated calls update the same notification.
   */
  private synchronized void startForeground(String msg) {
    if (!isForeground) {
      Notification n = AndroidAppContext.buildNotification(getApplicationContext(), serviceIcon, "Signage Log Recorder", msg, false);
      startForeground(serviceId, n);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    try {
      boolean recording = AppContext.sharedStore().isLogRecorderEnabled();
      // From Android 8, a service started with startForegroundService must call startForeground
      // shortly after, so it is called here even when recording is off.
      if (recording || AndroidAppContext.isSdk26Plus()) {
        startForeground("");
      }
      if (recording) {
        startRecord("srvstart");
      }
    } catch (Throwable e) {
      AppContext.logger().wtf(this, "error starting service");
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    synchronized (this) {
      // No finish notification here; an explicit stop has already sent one before stopSelf.
      stopRecord(false, false);
      isForeground = false;
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    try {
      if (intent != null) {
        String action = intent.getAction();
        AppContext.logger().trace(this, "LogRecorderService received " + action);
        if (LOG_RECORD_START.equals(action)) {
          String tag = "main";
          if (intent.getExtras() != null) {
            // The extra may be absent, in which case tag is null and the fallback below uses
            // "main".
            tag = intent.getExtras().getString("tag");
          }
          startRecord(tag != null ? tag : "main");
        } else if (LOG_RECORD_STOP.equals(action)) {
          boolean clean = false;
          if (intent.getExtras() != null) {
            clean = intent.getExtras().getBoolean("clean");
          }
          stopRecord(true, clean);
          // stopSelf leads to onDestroy, whose second stopRecord finds nothing left to stop.
          stopSelf();
        } else if (IKeepAliveServiceClient.SERVICE_KEEP_ALIVE.equals(action)) {
          // Keep-alive only restarts recording when no recorder exists, so a running recording
          // keeps its tag.
          if (!hasRecorder()) startRecord("logsrvrst");
        } else {
          AppContext.logger().trace(this, "LogRecorderService unknown action " + action);
        }
      } else {
        // A START_STICKY service restarted by the system receives a null intent, so recording
        // resumes under "main".
        if (!hasRecorder()) startRecord("main");
      }
    } catch (Throwable e) {
      AppContext.logger().error(this, "LogRecorderService exception in service start", e);
    }

    return START_STICKY;
  }

  public static class LogRecorderRuntimeClient implements ILogRecorderServiceClient {

    private void startSrv(Context context, Intent intent) {
      AndroidAppContext.startService(context, intent);
    }

    @Override
    public void startRecord(Context application, String tag) {
      AppContext.logger().trace("LogRecorderRuntimeClient", "startRecord");
      // The client checks the flag before sending, and the service checks it again when the intent
      // arrives.
      if (AppContext.sharedStore().isLogRecorderEnabled()) {
        AppContext.logger().trace("LogRecorderRuntimeClient", "sending LogRecorderService.LOG_RECORD_START/tag=" + tag + " from " + android.os.Process.myPid());
        Intent intent = new Intent(application, LogRecorderService.class);
        intent.setAction(LogRecorderService.LOG_RECORD_START);
        intent.putExtra("tag", tag);
        startSrv(application, intent);
      } else {
        AppContext.logger().trace("LogRecorderRuntimeClient", "startRecord: will not start because log recording is disabled");
      }
    }

    @Override
    public void stopRecord(Context context, boolean clean) {
      // Pops old finish entries first so isStoppedLogFinished cannot see a "true" left from an
      // earlier stop.
      AndroidAppContext.getInstance().getApplicationServices().getNotificationQueue().popAllNotifications(context, QUEUE_STOP_FINISH_NOTIFY);
      AppContext.logger().trace("LogRecorderService", "sending LogRecorderService.LOG_RECORD_STOP from " + android.os.Process.myPid());
      Intent intent = new Intent(context, LogRecorderService.class);
      intent.setAction(LogRecorderService.LOG_RECORD_STOP);
      intent.putExtra("clean", clean);
      startSrv(context, intent);
    }

    @Override
    public boolean isStoppedLogFinished(Context context) {
      if (AppContext.sharedStore().isLogRecorderEnabled()) {
        // Popping consumes the entries, so only the first poll after a finish sees true. With
        // recording disabled, the method reports finished at once.
        List<String> notifications = AndroidAppContext.getInstance().getApplicationServices().getNotificationQueue().popAllNotifications(context, QUEUE_STOP_FINISH_NOTIFY);
        return !notifications.isEmpty() && Boolean.parseBoolean(notifications.get(0));
      } else {
        return true;
      }
    }

    @Override
    public File getLogDirectory() {
      return LogRecorderService.getLogDirectory();
    }

    @Override
    public void keepAlive(Context context) {
      Intent intent = new Intent(context, LogRecorderService.class);
      intent.setAction(IKeepAliveServiceClient.SERVICE_KEEP_ALIVE);
      startSrv(context, intent);
    }
  }




  /**
   * Destroys any running recorder first, so a restart with the same tag begins a new recording.
   * This is how the hourly split works.
   */
  private synchronized void startRecord(String tag) {
    if (recorder != null) {
      recorder.destroy();
      recorder = null;
    }
    AppContext.logger().trace(this, "startRecord");
    if (AppContext.sharedStore().isLogRecorderEnabled()) {
      recorder = new LogcatRecorder(AppContext.getInstance(), getLogDirectory(), tag);
      recorder.start();
      // The executor is created once per recording session: one daemon thread at priority 3
      // (MIN_PRIORITY 1 plus 2), first run 60 minutes after start.
      if (splitExecutor == null) {
        BasicThreadFactory.Builder b = new BasicThreadFactory.Builder();
        b.priority(Thread.MIN_PRIORITY+2);
        b.namingPattern("log-record-split-%d");
        b.daemon(true);
        splitExecutor = Executors.newScheduledThreadPool(1, b.build());
        // restart the recorder every hour to split the log into files
        splitExecutor.scheduleAtFixedRate(splitTask, 60, 60, TimeUnit.MINUTES);
      }
      startForeground("Log recording is started");
    } else {
      AppContext.logger().trace(this, "LogRecorderService log recording is disabled, skip recording start");
    }
  }

  private synchronized void stopRecord(boolean notify, boolean clean) {
    // The executor is shut down first so splitTask cannot restart the recorder during the stop.
    if (splitExecutor != null) {
      splitExecutor.shutdown();
      splitExecutor = null;
    }
    if (notify) {
      LogFinishListener finishListener = new LogFinishListener(getApplicationContext(), clean);
      if (recorder != null) {
        recorder.destroy(finishListener);
        recorder = null;
      } else {
        // With no recorder running, completion is signalled at once so the polling client still
        // sees it finish.
        finishListener.run();
      }
    } else {
      if (recorder != null) {
        recorder.destroy();
        recorder = null;
      }
    }
  }

  Runnable splitTask = new Runnable() {
    @Override
    public void run() {
      // Takes the same monitor as startRecord and stopRecord. The splitExecutor check skips a run
      // that started just as a stop nulled it.
      synchronized (LogRecorderService.this) {
        if (recorder != null && splitExecutor != null) {
          String tag = recorder.getTag();
          startRecord(tag);
        }
      }
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    // Binding is not supported; all control goes through start intents.
    return null;
  }

  /**
   * Runs once the stop is done: deletes every log file if asked, then records "true" for the
   * client to poll. The context is dropped afterwards.
   */
  static class LogFinishListener implements Runnable {
    Context context;
    boolean cleanFiles;

    LogFinishListener(Context context, boolean clean) {
      this.context = context;
      this.cleanFiles = clean;
    }

    @Override
    public void run() {
      if (cleanFiles) {
        FileUtil.deleteAllFiles(getLogDirectory(), null);
      }
      AndroidAppContext.getInstance().getApplicationServices().getNotificationQueue().setNotification(context, QUEUE_STOP_FINISH_NOTIFY, "true");
      context = null;
    }
  }
}
