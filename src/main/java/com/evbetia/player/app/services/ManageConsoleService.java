/*
 * Runs the embedded HTTP remote console inside an Android service and keeps it alive. Callers use
 * the static client, which turns start, stop and keep-alive requests into intents sent through
 * AndroidAppContext.startService. onStartCommand routes each intent to start, stop or
 * scheduleKeepAlive. start and stop share the single httpd field under the service's monitor, and
 * start reads port, user and password from the shared store each time it builds a server. While
 * the console is enabled, each start schedules a one-minute wakeup alarm whose keep-alive intent
 * rebuilds the server only if it is missing or not alive.
 */
package com.evbetia.player.app.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import com.evbetia.player.app.App;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.console.http.HttpConsoleServer;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.app.widgets.NotificationCancelTask;
import com.quicksign.android.player.R;

public class ManageConsoleService extends Service {
	
	/**
	 * Implementations only send intents to the service, so calls return before the service has
	 * acted on them.
	 */
	public static interface IManageConsoleServiceClient extends IKeepAliveServiceClient {
		void start(Context context, boolean forceRestart, boolean displayNotifications);
		void stop(Context context, boolean displayNotifications);
	}
	
	/**
	 * Returns one shared client with no state; each call builds a fresh intent.
	 */
	public static IManageConsoleServiceClient getRuntimeClient() {
		return serviceRuntimeClient;
	}
	
	private static class ManageConsoleServiceClient implements IManageConsoleServiceClient {
		@Override
		public void start(Context context, boolean forceRestart, boolean displayNotifications) {
			Intent intent = new Intent(context, com.evbetia.player.app.services.ManageConsoleService.class);
			// These extra keys must match the ones read back in onStartCommand, and a missing key
			// reads as false there.
			intent.putExtra("forceRestart", forceRestart);
			intent.putExtra("displayNotifications", displayNotifications);
			send(context, intent, ManageConsoleService.CONSOLE_START);
		}
		@Override
		public void stop(Context context, boolean displayNotifications) {
			Intent intent = new Intent(context, com.evbetia.player.app.services.ManageConsoleService.class);
			intent.putExtra("displayNotifications", displayNotifications);
			send(context, intent, ManageConsoleService.CONSOLE_STOP);
		}
		@Override
		public void keepAlive(Context context) {
			Intent intent = new Intent(context, com.evbetia.player.app.services.ManageConsoleService.class);
			send(context, intent, IKeepAliveServiceClient.SERVICE_KEEP_ALIVE);
		}
		/**
		 * Sets the action last, so one helper serves all three requests; the action alone selects
		 * the branch in onStartCommand.
		 */
		private void send(Context context, Intent intent, String action) {
			intent.setAction(action);
			if (AppContext.logger().isTrace(ManageConsoleService.class)) {
				AppContext.logger().trace(ManageConsoleService.class, "sending "+action);
			}
			AndroidAppContext.startService(context, intent);
		}
	}
	
	/**
	 * Matched with equals in onStartCommand; any other action, including none, falls through
	 * without effect.
	 */
	private final static String CONSOLE_START = "MANAGE_CONSOLE_START";
	private final static String CONSOLE_STOP = "MANAGE_CONSOLE_STOP";
	
	private static IManageConsoleServiceClient serviceRuntimeClient = new ManageConsoleServiceClient();
	
	/**
	 * Null when no server exists; only read or replaced inside the synchronized start and stop.
	 */
	HttpConsoleServer httpd;
	
	static final String serviceTag = ManageConsoleService.class.getName();
	static final int serviceId = IApplicationServices.ManageConsoleService_id;
	static final int serviceIcon = R.drawable.manage;
	
    /**
     * Ties the foreground notification to serviceId, the same id the failure notification in start
     * passes to displayNotification.
     */
    private synchronized void startForeground(String text) {
        Notification n = AndroidAppContext.buildNotification(getApplicationContext(), serviceIcon, "Signage Remote Access", text, false);
        startForeground(serviceId, n);
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			boolean enabled = AppContext.sharedStore().isManageConsoleEnabled();
			if ( enabled || AndroidAppContext.isSdk26Plus() ) {
				startForeground(""); // android 8+ requires that.
			}
			if (enabled) {
				AppContext.logger().debug(this, "onCreate, starting");
				// On a fresh instance httpd is null, so forceRestart has no effect here;
				// displayNotifications shows the short-lived started message.
				start(true, true);
				scheduleKeepAlive();
			} else {
				AppContext.logger().debug(this, "onCreate, remote console is disabled");
			}
		} catch(Throwable e) {
			AppContext.logger().wtf(this, "error starting service", e);
		}
	}
	
	@Override
	public void onDestroy() {
		// Tears the server down silently; when this follows a CONSOLE_STOP, httpd is already null,
		// so only the log line runs.
		stop(false);
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent _intent, int flags, int startId) {
		try {
			SharedStore store = AppContext.sharedStore();
			// A null intent reaches a sticky service when the system restarts it with no pending
			// start, and it is handled like a keep-alive.
			if (_intent != null) {
				String action = _intent.getAction();
				if (AppContext.logger().isTrace(ManageConsoleService.class)) {
					AppContext.logger().trace(ManageConsoleService.class, "Received " + action);
				}
				if (CONSOLE_START.equals(action)) {
					Bundle bundle = _intent.getExtras();
					boolean forceRestart = false;
					boolean displayNotifications = false;
					if (bundle != null) {
						forceRestart = bundle.getBoolean("forceRestart", false);
						displayNotifications = bundle.getBoolean("displayNotifications", false);
					}
					start(forceRestart, displayNotifications);
					scheduleKeepAlive();
				} else if(CONSOLE_STOP.equals(action)) {
					Bundle bundle = _intent.getExtras();
					boolean displayNotifications = false;
					if (bundle != null) {
						displayNotifications = bundle.getBoolean("displayNotifications", false);
					}
					stop(displayNotifications);
					// Returning START_STICKY below does not undo stopSelf, and no alarm is
					// rescheduled on this path.
					stopSelf();
				} else if (IKeepAliveServiceClient.SERVICE_KEEP_ALIVE.equals(action)) {
					// When the console has been disabled, no new alarm is set, so the keep-alive
					// chain ends after this tick.
					if (store.isManageConsoleEnabled()) { 
						start(false, false);
						scheduleKeepAlive();
					}
				}
			} else {
				if (store.isManageConsoleEnabled()) { 
					start(false, false);
					scheduleKeepAlive();
				}
             }
		} catch(Throwable e) {
			AppContext.logger().wtf(this, "error in onStartCommand", e);
		}
		return Service.START_STICKY;
	}
	
	/**
	 * Example: with a live server and forceRestart false, it returns at once. With forceRestart
	 * true, it stops the old server and builds a new one on the stored port, such as 8080, logging
	 * "http console restarted on port 8080".
	 */
	private synchronized void start(boolean forceRestart, boolean displayNotifications) {
		final IAppContext appContext = AppContext.getInstance();
		final ILogger logger = appContext.getLogger();
		final boolean restart;
		if (httpd!=null) {
			restart = true;
			if (httpd.isAlive() && !forceRestart) {
				logger.trace(this, "start: already running");
				return;
			}
			else {
				// Reentrant on the same monitor, so calling the synchronized stop from here cannot
				// deadlock.
				stop(false);
			}
		}
		else {
			restart = false;
		}
		// This check follows the teardown, so disabling the console and then calling start leaves
		// no server running.
		if (!AppContext.sharedStore().isManageConsoleEnabled()) {
			logger.debug(this, "start: manage console disabled, dismiss");
			return;
		}
		SharedStore store = appContext.getSharedStore();
		int port = store.getManageConsolePort();
		final String password = store.getManageConsolePassword();
		String userName = store.getManageConsoleUser();
		// The field is set before start(), so after a failed start a later call still finds it and
		// takes the stop-and-rebuild path unless it reports alive.
		httpd = new HttpConsoleServer(AppContext.getInstance(), port, userName, password);
		try {
			httpd.start();
			String msg = "http console "+(restart?"re":"")+"started on port "+port;
			logger.debug(this, msg);
			if (displayNotifications) {
				final String title = "Signage Remote Access";
				final int icon = android.R.drawable.ic_dialog_info;
				Notification n = AndroidAppContext.buildNotification(
						getApplicationContext(), icon, title, msg, false);
				NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
				// Passes NotificationCancelTask the same tag and id that notify used, so the
				// message is removed again; stop posts under that same pair.
				notificationManager.notify(serviceTag, 10021, n);
				NotificationCancelTask.schedule(getApplicationContext(), 3000, serviceTag, 10021);
			}
		} catch (Throwable e) {
			logger.debug(this, "http console failed to start on port "+port, e);
			appContext.displayNotification(serviceTag, serviceId,
					android.R.drawable.ic_dialog_alert,
					"Signage HTTP error", "http console failed to start on port "+port+" ("+e+")", true);
		}
	}
	
	/**
	 * Callable with no server present; it still logs and can still post the stopped notice.
	 */
	private synchronized void stop(boolean displayNotifications) {
		if (httpd!=null) {
			httpd.terminate();
			httpd = null;
		}
		AppContext.logger().debug(this, "http server stopped");
		if (displayNotifications) {
			AppContext.getInstance().displayNotification(serviceTag, 10021, 
					android.R.drawable.ic_dialog_info,
					"Signage HTTP stopped", "http console stopped", false);
			NotificationCancelTask.schedule(getApplicationContext(), 3000, serviceTag, 10021);
		}
	}
	
	/**
	 * The intent has the same component and action and request code 12 on every call, so the
	 * PendingIntent matches the previous one and the alarm is replaced, not added. For example, a
	 * call at elapsed time T fires at T plus 60000 ms and wakes the device.
	 */
	private synchronized void scheduleKeepAlive() {
		if (AppContext.sharedStore().isManageConsoleEnabled()) {
			Context context = App.getContext();
			
			Intent intent = new Intent(context, getClass());
			intent.setAction(IKeepAliveServiceClient.SERVICE_KEEP_ALIVE);
			
			PendingIntent pendingIntent = PendingIntent.getService(context, 12, intent, 0); 
			
			AlarmManager alarmManager = (AlarmManager)(context.getSystemService(Context.ALARM_SERVICE));
			AndroidAppContext.setExactAlarm(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60*1000, pendingIntent);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null because the service is only started, never bound.
		return null;
	}

}
