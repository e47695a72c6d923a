package com.evbetia.player.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.StrictMode;
import android.os.SystemClock;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.app.upgrade.UpgradeChecker;
import com.evbetia.player.util.AndroidRandomFix;

import de.akquinet.android.androlog.Log;

/**
 * Application entry point. It holds the single static instance and schedules restarts through the
 * alarm manager.
 */
public class App extends LifecycleAwareApp
{
    /**
     * Application name.
     */
    public static final String NAME = "SignagePlayer";

    /**
     * App instance. Only one per application.
     */
    private static App app;

    // application context of this process
    private IAndroidAppContext appContext;

    // apply the random fix on android versions below 4.3
    static {
        // Runs once per process, before any instance exists, on SDK levels below 18.
        if (Build.VERSION.SDK_INT < 18) {
            AndroidRandomFix.apply();
        }
    }

    /**
     * Get application context.
     *
     * @return application context.
     */
    public static Context getContext() {
        // Throws NullPointerException if called before onCreate or after onTerminate, since app is
        // then null.
        return app.getApplicationContext();
    }

    @Override
    public void onCreate()
    {
        // EARLY initialize
        app = this;
        // The instance and the context are set before anything else in onCreate, so later steps
        // and static helpers can reach them.
        appContext = AndroidAppContext.initFromApp(getApplicationContext());
        final ILogger log = appContext.getLogger();

        final SharedStore s = AppContext.sharedStore();

        // ENABLE DEBUGGING?
        if (s.isDebug()) {
            // Debug-only policies that log violations without failing; permitAll comes first so it
            // does not clear the detections enabled after it.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .permitAll()
                    .detectAll()
                    .detectCustomSlowCalls()
                    .penaltyLog()
                    .build());

            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
        }

        log.info(this, "==== App.onCreate: " + appContext.getProcessLabel()
                + ", isMainProcess: " + appContext.isMainProcess()
                + ", '" + this.getPackageManager().getApplicationLabel(this.getApplicationInfo()) + "'"
                + ", " + (s.isDebug() ? "debug" : "release")
        );

        // Screen, log recording and guard service setup run only in the main process, never in
        // secondary processes.
        if (appContext.isMainProcess())
        {
            // KEEP SCREEN ON?
            if (s.keepScreenOn()) {
                log.debug(this, "keepScreenOn is enabled");

                // set keep screen on
                AppContext.getInstance().keepScreenOn(true);
            }

            final Context context = getApplicationContext();
            if (s.isLogRecorderEnabled()) {
                log.debug(this, "log recording is enabled");
                appContext.getApplicationServices().getLogRecorder().startRecord(context, "app");
            } else {
                log.debug(this, "log recording is disabled");
            }

            // LOCAL WEB SERVER?
            if (s.getPrefWebServerEnabled()) {
                appContext.getApplicationServices().getWebServerServiceClient().startWebServerService(context, s.getPrefWebServerPort());
            }

            // GUARD SERVICE/KEEP ALIVE?
            if (s.isRestartKeepAlive()) {
                log.debug(this, "keep alive is enabled");

                // The guard service is started or stopped on every main-process start, so its
                // state always follows the current keep-alive setting.
                appContext.getApplicationServices().getGuardMonitor().guardMonitorStartService(context);
            } else {
                log.debug(this, "keep alive is disabled");

                appContext.getApplicationServices().getGuardMonitor().guardMonitorStopService(context);
            }

            // UPGRADE? (upgradeVersion set in the settings; it downloads, so not on the main thread)
            new Thread(new UpgradeChecker(context), "UpgradeChecker").start();
        }

        // Called last, after the context and services are set up.
        super.onCreate();
    }

    @Override
    public void onTerminate()
    {
        AppContext.logger().debug(this, "==== App onTerminate =====");

        // close references
        app = null;

        // Clears the static instance before handing off to the base class.
        super.onTerminate();
    }

    /**
     * Get application instance.
     *
     * @return Application instance.
     */
    @Deprecated
    public static App getInstance(Object component) {
        // Logs an error for unexpected callers but still returns the instance.
        if (!(component instanceof IAppContext)
                && !(component instanceof ILogger)
                && !(component instanceof Service)) {
            // only app context, loggers and services are expected to use this; treat other callers as deprecated
            AppContext.logger().error(App.class, "App.getInstance should not be called! Wire settings through AppContext implementation.");
        }

        return app;
    }

    /**
     * Get startup activity.
     */
    private static Class<? extends Activity> getStartupActivity() {
        final SharedStore storage = AppContext.sharedStore();
        // Falls back to the entry screen when the app or the store is not yet available.
        return (app != null) && (storage != null) && storage.isDismissStartScreen()
                ? ViewerActivity.class
                : EntryActivity.class;
    }

    // ======================
    // Guard/service actions
    // ======================

    private static final int REQUEST_ID_RESTART = 12;

    /**
     * Builds the restart intent the same way every time, with request code 12 and no flags.
     * Because the matches are equal, cancelStartAlarm cancels the intent requestStartAlarm
     * scheduled.
     */
    protected static PendingIntent getRestartIntent() {
        final Context app = getContext();
        final Intent restartIntent = new Intent(app, getStartupActivity());
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return PendingIntent.getActivity(app, REQUEST_ID_RESTART, restartIntent, 0);
    }

    /**
     * Request starting activity triggered by the alarm manager.
     */
    public static void requestStartAlarm(int delayMillis) {

        Log.i(App.class.getSimpleName(), "requestStartAlarm(" + delayMillis + ")");
        AndroidAppContext.setExactAlarm((AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE),
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delayMillis,
                getRestartIntent());

    }

    /**
     * Cancel alarm started activity.
     */
    public static void cancelStartAlarm() {
        Log.i(App.class.getSimpleName(), "cancelStartAlarm()");
        ((AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE)).cancel(getRestartIntent());
    }

    /**
     * Request fast, non standard start application.
     * Used in the auto-start. Set fast start and request AlarmManager.
     */
    public static void requestFastStart(Context context, int delayMillis) {

        Log.i(App.class.getSimpleName(), "requestFastStart(" + delayMillis + ")");
        // The fast-restart mark is set before the alarm is scheduled.
        AndroidAppContext.setFastRestart(context);
        requestStartAlarm(delayMillis);
    }
}
