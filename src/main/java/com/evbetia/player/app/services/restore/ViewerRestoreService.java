/*
 * Keeps an inactivity restore monitor running inside an unbound, sticky service and feeds it signs
 * of user activity. START and CANCEL intents, sent through the nested runtime client, create or
 * tear down one RestoreMonitor; touches on a tiny overlay window and USER_INTERACTION_ACTION local
 * broadcasts both reset its countdown. When the monitor's thread ends it sends CANCEL back here,
 * so each countdown ends with the overlay removed and the service stopped. restoreMonitor and
 * touchLayout are the state these paths share, and stopMonitor clears them together.
 */
package com.evbetia.player.app.services.restore;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.services.IApplicationServices;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.util.AndroidUtil;
import com.quicksign.android.player.R;

public class ViewerRestoreService extends Service {
    private static final String RESTORE_VIEW_MONITOR_START = "RESTORE_VIEW_MONITOR_START";
    private static final String RESTORE_VIEW_MONITOR_CANCEL = "RESTORE_VIEW_MONITOR_CANCEL";
    public static final String USER_INTERACTION_ACTION = "USER_INTERACTION_ACTION";
    private static final int APPLICATION_OVERLAY_LAYOUT_TYPE = 2038;
    private static final int serviceId = IApplicationServices.ViewerRestoreClientService_id;
    private static final int serviceIcon = R.drawable.guardmonitor;

    public static IViewerRestoreClient getRuntimeClient() {
        return runtimeClient;
    }

    /**
     * One client instance is handed to every monitor, so a finished countdown always routes back
     * into this service as a CANCEL intent.
     */
    private static IViewerRestoreClient runtimeClient = new RestoreMonitorRuntimeClient();
    private static final String serviceTag = ViewerRestoreService.class.getName();
    private FrameLayout touchLayout;
    private RestoreMonitor restoreMonitor;
    private static final IntentFilter userInteractionIntentFilter = new IntentFilter(USER_INTERACTION_ACTION);

    /**
     * Registered for the app's local broadcasts in onCreate and unregistered in onDestroy; each
     * received broadcast pushes the countdown deadline back.
     */
    private BroadcastReceiver userActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            restartDelayCountdown();
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system re-creating this sticky service after it was killed,
        // so the monitor is started again as if START had arrived.
        if (intent != null) {
            String action = intent.getAction();
            AppContext.logger().debug(this, "Received " + action);

            if (RESTORE_VIEW_MONITOR_START.equals(action)) {
                startMonitor();
            } else if (RESTORE_VIEW_MONITOR_CANCEL.equals(action)) {
                stopMonitor();
                stopSelf();
            }
        } else {
            startMonitor();
        }

        // Asks the system to recreate the service after it is killed, which leads to the
        // null-intent branch above.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(userActivityReceiver, userInteractionIntentFilter);

        // From SDK 26 the service is promoted to the foreground with empty notification text as
        // soon as it is created.
        if (AndroidAppContext.isSdk26Plus()) {
            startForeground("");
        }
    }

    @Override
    public void onDestroy() {
        stopMonitor();
        LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(userActivityReceiver);
    }

    private void restartDelayCountdown() {
        if (null != restoreMonitor) {
            restoreMonitor.restartDelayInterval();
        }
    }

    private synchronized void startForeground(String payload) {
        startForeground(serviceId, AndroidAppContext.buildNotification(
                this.getApplicationContext(),
                serviceIcon,
                "Signage Restore",
                payload,
                false));
    }

    private void startMonitor() {
        AppContext.logger().debug(ViewerRestoreService.class, "startMonitor");
        // Only one monitor runs at a time; a START while one exists is ignored and does not reset
        // its countdown.
        if (null == restoreMonitor) {
            if (AndroidUtil.canDrawOverlay(this.getBaseContext())) {
                touchLayout = new FrameLayout(this);
                touchLayout.setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (null != restoreMonitor) {
                            restoreMonitor.restartDelayInterval();
                        }
                        // Returning false leaves the event unconsumed; the listener only observes
                        // it.
                        return false;
                    }
                });

                WindowManager mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

                // FLAG_WATCH_OUTSIDE_TOUCH delivers touches outside the 1x1 window to the listener
                // as outside events, and FLAG_NOT_FOCUSABLE keeps the window from taking key
                // focus, so the app underneath keeps working.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        1, 1,
                        getLayoutType(),
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);

                try {
                    // The monitor is created only after addView succeeds, so a rejected overlay
                    // leaves restoreMonitor null and a later START tries again.
                    mgr.addView(touchLayout, params);
                    restoreMonitor = new RestoreMonitor(this.getApplicationContext(), runtimeClient);
                    restoreMonitor.start();
                } catch (WindowManager.BadTokenException bex) {
                    AppContext.logger().error(this, "insufficient permissions", bex);
                    AndroidAppContext.getInstance().displayNotification(serviceTag, serviceId, serviceIcon, "Signage Restore", "Error: no permission granted, toggle restore again", true);
                } catch (Exception e) {
                    AppContext.logger().error(this, "error starting restore monitor", e);
                    AndroidAppContext.getInstance().displayNotification(serviceTag, serviceId, serviceIcon, "Signage Restore", "Error: " + e.getMessage(), true);
                }
            } else if (UserInteractionListenerService.isServiceRunning) {
                restoreMonitor = new RestoreMonitor(this.getApplicationContext(), runtimeClient);
                restoreMonitor.start();
            } else {
                // Neither source of activity is available, so no monitor is started and the user
                // is told to toggle restore again.
                AppContext.logger().error(this, "Overdraw permission is unavailable and UserInteractionListenerService is not running");
                AndroidAppContext.getInstance().displayNotification(serviceTag, serviceId, serviceIcon, "Signage Restore", "Error: no permission granted, toggle restore again", true);
            }
        }
    }

    /**
     * Each part is skipped once cleared, so a second call, such as the monitor's own CANCEL after
     * an explicit stop, only repeats stopSelf. Runs on CANCEL and from onDestroy.
     */
    private void stopMonitor() {
        if (null != restoreMonitor) {
            restoreMonitor.stop();
            restoreMonitor = null;
        }

        if (null != touchLayout) {
            try {
                WindowManager mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                mgr.removeView(touchLayout);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            touchLayout = null;
        }

        stopSelf();
    }

    /**
     * SDK 26 and later use the application-overlay type held in APPLICATION_OVERLAY_LAYOUT_TYPE;
     * older releases use TYPE_PHONE.
     */
    private static int getLayoutType() {
        int layoutParamsType;
        if (AndroidAppContext.isSdk26Plus()) { // android sdk 26+
            layoutParamsType = APPLICATION_OVERLAY_LAYOUT_TYPE;
        } else {
            layoutParamsType = WindowManager.LayoutParams.TYPE_PHONE;
        }
        return layoutParamsType;
    }

    /**
     * Commands the service from outside it: restoreMonitorStart begins a countdown, and
     * restoreMonitorCancel ends it and stops the service.
     */
    public interface IViewerRestoreClient {
        void restoreMonitorCancel(Context context);

        void restoreMonitorStart(Context context);
    }

    private static class RestoreMonitorRuntimeClient implements IViewerRestoreClient {
        @Override
        public void restoreMonitorCancel(Context context) {
            Intent intent = new Intent(context, ViewerRestoreService.class);
            intent.setAction(RESTORE_VIEW_MONITOR_CANCEL);
            startSrv(context, intent);
        }

        @Override
        public void restoreMonitorStart(Context context) {
            // START is sent only while inactivity restore is enabled; CANCEL is sent
            // unconditionally.
            if (getSharedStore().isStartOnInactivity()) {
                Intent intent = new Intent(context, ViewerRestoreService.class);
                intent.setAction(RESTORE_VIEW_MONITOR_START);
                startSrv(context, intent);
            }
        }

        protected SharedStore getSharedStore() {
            return AppContext.getInstance().getSharedStore();
        }

        private void startSrv(Context context, Intent intent) {
            AndroidAppContext.startService(context, intent);
        }
    }


}
