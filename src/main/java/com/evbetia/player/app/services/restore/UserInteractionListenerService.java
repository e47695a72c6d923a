package com.evbetia.player.app.services.restore;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evbetia.player.app.conf.AppContext;

/**
 * Accessibility service that reports user interaction in any app (the event types are set in
 * res/xml/user_interaction_listener_config.xml) as the local broadcast
 * ViewerRestoreService.USER_INTERACTION_ACTION, so the restore countdown starts again. It is used
 * when the overlay permission is unavailable; the user enables it in the accessibility settings.
 * It runs in the main process, where ViewerRestoreService listens.
 */
public class UserInteractionListenerService extends AccessibilityService {

    /**
     * True while the system has the service connected.
     */
    public static volatile boolean isServiceRunning = false;

    private static final Intent userInteractionIntent = new Intent(ViewerRestoreService.USER_INTERACTION_ACTION);

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        isServiceRunning = true;
        AppContext.logger().info(this, "user interaction listener connected");
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(userInteractionIntent);
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        isServiceRunning = false;
        AppContext.logger().info(this, "user interaction listener disconnected");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        isServiceRunning = false;
        super.onDestroy();
    }
}
