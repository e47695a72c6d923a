package com.evbetia.player.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks whether an activity is in the foreground through activity lifecycle callbacks.
 */
public abstract class LifecycleAwareApp extends Application implements Application.ActivityLifecycleCallbacks {
    private Boolean isAppInForeground = false;

    protected void setIsAppInForeground(Boolean isAppInForeground) {
        this.isAppInForeground = isAppInForeground;
    }

    protected Boolean getAppInForeground() {
        return isAppInForeground;
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    /**
     * Started and resumed mark the app as foreground; paused, stopped and destroyed clear it. The
     * last callback to run wins.
     */
    public void onActivityDestroyed(Activity activity) {
        setIsAppInForeground(false);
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
        setIsAppInForeground(true);
    }

    public void onActivityStopped(Activity activity) {
        setIsAppInForeground(false);
    }
}
