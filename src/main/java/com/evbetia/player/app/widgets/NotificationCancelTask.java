package com.evbetia.player.app.widgets;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Cancels a notification, given by tag and id, after a delay.
 */
public class NotificationCancelTask implements Runnable {

    private final Context context;
    private final String tag;
    private final int id;

    private NotificationCancelTask(Context context, String tag, int id) {
        this.context = context;
        this.tag = tag;
        this.id = id;
    }

    /**
     * Posts the cancel on the main looper, so it runs ms milliseconds later whatever thread calls.
     */
    public static void schedule(Context context, int ms, String tag, int id) {
        new Handler(Looper.getMainLooper()).postDelayed(new NotificationCancelTask(context, tag, id), ms);
    }

    @Override
    public void run() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(tag, id);
    }
}
