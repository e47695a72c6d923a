package com.evbetia.player.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks whether an activity is in the foreground through activity lifecycle callbacks.
 */
public abstract class LifecycleAwareApp extends Application implements Application.ActivityLifecycleCallbacks {
    private Boolean isAppInForeground = false;
    private int startedActivityCount = 0;

    protected void setIsAppInForeground(Boolean isAppInForeground) {
        this.isAppInForeground = isAppInForeground;
    }

    protected Boolean getAppInForeground() {
        return isAppInForeground;
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    /**
     * Started and resumed mark the app as foreground; paused clears it, and stopped and destroyed
     * clear it only when no started activity remains. The last callback to run wins.
     */
    public void onActivityDestroyed(Activity activity) {
        setIsAppInForeground(startedActivityCount > 0);
    }

    public void onActivityPaused(Activity activity) {
        setIsAppInForeground(false);
    }

    public void onActivityResumed(Activity activity) {
        setIsAppInForeground(true);
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onActivityStarted(Activity activity) {
        startedActivityCount++;
        setIsAppInForeground(true);
    }

    public void onActivityStopped(Activity activity) {
        startedActivityCount = Math.max(0, startedActivityCount - 1);
        setIsAppInForeground(startedActivityCount > 0);
    }
}
