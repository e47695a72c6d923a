/*
 * Keeps named in-memory queues of strings, with a "guiNotification" queue for the GUI, inside a
 * service that can run in the foreground. The static client writes directly into the running
 * instance when the caller passes that instance's application context. Otherwise it sends PUSH or
 * SET intents that onStartCommand applies later. Reads only work on the direct path and return an
 * empty list otherwise. All queues live in one static map guarded by its own monitor, and popAll
 * takes a whole queue out at once.
 */
package com.evbetia.player.app.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.quicksign.android.player.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NotificationQueueService extends Service {
	
	public static interface INotificationQueueServiceClient {
		public void start(Context context);
		public void pushNotification(Context context, String queueName, String value);
		public void setNotification(Context context, String queueName, String value);
		public void pushGuiNotification(Context context, String value);
		public void pushNotifications(Context context, String queueName, List<String> values);
		public List<String> popGuiNotifications(Context context);
		public List<String> popAllNotifications(Context context, String queueName);
	}
	
	/**
	 * Each action carries queueName and value extras, and onStartCommand reads both back.
	 */
	private final static String NOTIFICATION_QUEUE_PUSH = "NOTIFICATION_QUEUE_PUSH";
	private final static String NOTIFICATION_QUEUE_SET = "NOTIFICATION_QUEUE_SET";
	
	/**
	 * The queue that pushGuiNotification writes and popGuiNotifications drains.
	 */
	private final static String GUI_NOTIFICATION_QUEUE = "guiNotification";
	
	protected static INotificationQueueServiceClient getRuntimeClient() {
		return serviceRuntimeClient;
	}
	
	/**
	 * A single shared client with no state; everything it touches lives in the static instance and
	 * queues fields.
	 */
	private static INotificationQueueServiceClient serviceRuntimeClient = new NotificationQueueServiceClient();
	
	private static class NotificationQueueServiceClient implements INotificationQueueServiceClient {
		private void startSrv(Context context, Intent intent) {
			AndroidAppContext.startService(context, intent);
		}
		@Override
		public void pushGuiNotification(Context context, String value) {
			pushNotification(context, GUI_NOTIFICATION_QUEUE, value);
		}
		@Override
		public void pushNotification(Context context, String queueName, String value) {
			// This compares object identity, so in the same process a caller passing an Activity
			// context still takes the intent path. That path is asynchronous, so a pop made right
			// after it may not see the value yet.
			if (instance != null && context ==  instance.getApplicationContext()) {
				instance.push(queueName, value);
			}
			else {
				Intent intent = new Intent(context, NotificationQueueService.class);
				if (AppContext.logger().isTrace(NotificationQueueService.class)) {
					AppContext.logger().trace(NotificationQueueService.class, "sending push notification queue=" + queueName + ", value=" + value);
				}
				intent.setAction(NOTIFICATION_QUEUE_PUSH);
				intent.putExtra("queueName", queueName);
				intent.putExtra("value", value);
				startSrv(context, intent);
			}
		}
		@Override
		public void pushNotifications(Context context, String queueName, List<String> values) {
			throw new RuntimeException("TBD, not implemented yet");
		}
		@Override
		public void setNotification(Context context, String queueName, String value) {
			if (instance != null && context ==  instance.getApplicationContext()) {
				instance.clearAndPush(queueName, value);
			}
			else {
				Intent intent = new Intent(context, NotificationQueueService.class);
				if (AppContext.logger().isTrace(NotificationQueueService.class)) {
					AppContext.logger().trace(NotificationQueueService.class, "sending push notification queue=" + queueName + ", value=" + value);
				}
				intent.setAction(NOTIFICATION_QUEUE_SET);
				intent.putExtra("queueName", queueName);
				intent.putExtra("value", value);
				startSrv(context, intent);
			}
		}
		@Override
		public List<String> popGuiNotifications(Context context) {
			return popAllNotifications(context, GUI_NOTIFICATION_QUEUE);
		}
		@Override
		public List<String> popAllNotifications(Context context, String queueName) {
			// Only the direct path can return data; any other context gets an immutable empty
			// list.
			if (instance != null && instance.getApplicationContext() == context) {
				 return instance.popAll(queueName);
			}
			return Collections.emptyList();
		}
		@Override
		public void start(Context context) {
			Intent intent = new Intent(context, NotificationQueueService.class);
			// onStartCommand does not match "start", so this intent only creates the service, and
			// with it the foreground notification on Android 8+.
			intent.setAction("start");
			startSrv(context, intent);
		}
	}
	
	// the running service, used for direct calls from the same process
	static volatile NotificationQueueService instance;
	
	static final int serviceId = IApplicationServices.NotificationQueueService_id;
	static final int serviceIcon = R.drawable.logrecord;
	static final String serviceTag = NotificationQueueService.class.getName();
	
    private synchronized void startForeground(String text) {
        Notification n = AndroidAppContext.buildNotification(getApplicationContext(), serviceIcon, "Signage Notifications", text, false);
        startForeground(serviceId, n);
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	try {
    		AppContext.logger().debug(this, "onCreate, starting");
    		if (AndroidAppContext.isSdk26Plus()) {
    			startForeground(""); // android 8+ requires that.
    		}
    	} catch(Throwable e) {
    		AppContext.logger().wtf(this, "error starting service", e);
    	}
    }
    
	/**
	 * Runs before onCreate, so direct calls can reach the service as soon as the system creates
	 * it.
	 */
	public NotificationQueueService() {
		instance = this;
    }

    /**
     * Static, so the contents are shared by every instance in the process. Queues are created
     * lazily by push and clearAndPush and dropped whole by popAll.
     */
    static Map<String,LinkedList<String>> queues = new HashMap<String, LinkedList<String>>(2);
    
    /**
     * Appends at the tail, so consumers see values in insertion order: pushing a then b gives [a,
     * b].
     */
    private void push(String queueName, String value) {
    	synchronized (queues) {
    		LinkedList<String> queue = queues.get(queueName);
    		if (queue == null) {
    			queue = new LinkedList<String>();
    			queues.put(queueName, queue);
    		}
    		queue.add(value);
		}
    }
    
    private void clearAndPush(String queueName, String value) {
    	synchronized (queues) {
    		LinkedList<String> queue = queues.get(queueName);
    		if (queue == null) {
    			queue = new LinkedList<String>();
    			queues.put(queueName, queue);
    		}
    		queue.clear();
    		queue.add(value);
		}
    }

    
    /**
     * Removing the list from the map under the lock hands the caller a list no later push can
     * touch, because the next push creates a fresh one.
     */
    private List<String> popAll(String queueName) {
    	List<String> ret;
    	synchronized (queues) {
    		ret = queues.remove(queueName);
    	}
		if (ret == null) {
			ret = Collections.emptyList();
		}
		return ret;
    }
    
    private String pop(String queueName) {
    	synchronized (queues) {
    		LinkedList<String> queue = queues.get(queueName);
    		if (queue!=null) {
    			return queue.removeFirst();
    		}
    		else {
    			return null;
    		}
    	}
    }

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent _intent, int flags, int startId) {
		if (_intent != null) {
			String action = _intent.getAction();
			if (AppContext.logger().isTrace(NotificationQueueService.class)) {
				AppContext.logger().trace(NotificationQueueService.class, "Received " + action);
			}
			// Both actions are always sent with their extras by the client above.
			if (NOTIFICATION_QUEUE_PUSH.equals(action) || NOTIFICATION_QUEUE_SET.equals(action)) {
				String queueName = _intent.getExtras().getString("queueName");
				String value = _intent.getExtras().getString("value");
				if (AppContext.logger().isTrace(NotificationQueueService.class)) {
					AppContext.logger().trace(NotificationQueueService.class, "received " + action + " request queue=" + queueName + ", value=" + value);
				}
				if (NOTIFICATION_QUEUE_PUSH.equals(action)) { 
					push(queueName, value);
				}
				else {
					clearAndPush(queueName, value);
				}
			}
		}
		// START_STICKY lets the system recreate the service after it is killed. The static queues
		// start empty in a new process.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
	}

}
