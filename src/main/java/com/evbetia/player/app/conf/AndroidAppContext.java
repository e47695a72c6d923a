package com.evbetia.player.app.conf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.api.IPlayerApiServiceClient;
import com.evbetia.player.app.log.AndroidLogger;
import com.evbetia.player.app.log.ComposedLogger;
import com.evbetia.player.app.services.ApplicationServices;
import com.evbetia.player.app.services.IApplicationServices;
import com.evbetia.player.app.services.PlayerApiService;
import com.evbetia.player.app.status.hdmi.HdmiState;
import com.evbetia.player.app.store.AndroidPropertyStore;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.update.IMediaProcessor;
import com.evbetia.player.model.widget.kaltura.IKalturaOfflineManager;
import com.evbetia.player.platform.impl.media.AndroidMediaProcessor;
import com.evbetia.player.platform.impl.ui.manager.KalturaOfflineManager;
import com.evbetia.player.platform.impl.ui.view.video.VideoLoopMode;
import com.evbetia.player.platform.impl.ui.view.video.VideoTransitionMode;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.util.AndroidDebugUtil;
import com.evbetia.player.util.NotificationUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.commons.lang3.StringUtils;

/**
 * The application context of an Android process. {@link #initFromApp(Context)} builds it once per
 * process, from App.onCreate.
 */
public class AndroidAppContext extends AppContext implements IAndroidAppContext {

    /**
     * Cache location values (CacheLocationPreference); anything else is a path.
     */
    public static final String CACHE_LOCATION_EXTERNAL = "_external_";
    public static final String CACHE_LOCATION_INTERNAL = "_internal_";

    static final String PLAYER_STORE_NAME = "player";
    static final String USER_PROFILE_STORE_NAME = "userProfile";
    static final String NOTIFICATION_CHANNEL_ID = "signage";
    static final String NOTIFICATION_CHANNEL_TITLE = "Signage";
    /**
     * Marker files in the app's files directory, so any process can set, read and clear the
     * restart flags.
     */
    static final String FAST_RESTART_FLAG = "fastRestart.flag";
    static final String UPGRADE_RESTART_FLAG = "upgradeRestart.flag";

    private final Context context;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final IApplicationServices applicationServices = new ApplicationServices();
    private IPropertyStore userProfileProperties;
    private IMediaProcessor mediaProcessor;
    private WeakReference<Activity> playerActivity = new WeakReference<Activity>(null);
    private volatile VideoLoopMode videoLoopMode = VideoLoopMode.REWIND;
    private volatile VideoTransitionMode videoTransitionMode = VideoTransitionMode.PERFORMANCE;
    private PowerManager.WakeLock screenWakeLock;

    protected AndroidAppContext(Context context) {
        this.context = context;
    }

    public static AndroidAppContext getInstance() {
        return (AndroidAppContext) AppContext.getInstance();
    }

    /**
     * Builds the context of this process (App.onCreate), in the order AppContextBase needs:
     * configuration, storage, then player info. It becomes the instance.
     */
    public static synchronized IAndroidAppContext initFromApp(Context context) {
        AndroidAppContext appContext = new AndroidAppContext(context.getApplicationContext());
        appContext.init();
        return appContext;
    }

    private void init() {
        // The process name is "<package>" for the main process and "<package>:<label>" for the
        // services' processes (ApplicationServices.*_PNAME).
        String processName = getProcessName(context);
        int idx = processName.indexOf(':');
        boolean isMain = idx < 0;
        String label = isMain ? ApplicationServices.ViewerRestoreClientService_PNAME : processName.substring(idx + 1);
        // Set early: the configuration logs the process label while loading.
        this.processLabel = label;
        this.isMainProcess = isMain;

        AndroidPropertyStore preferences = new AndroidPropertyStore(context, getSharedPreferencesName(context));
        AndroidAppEnvConf envConf = new AndroidAppEnvConf(this, preferences);
        SharedStore store = new SharedStore(envConf);
        initConf(store, new AndroidPropertyStore(context, PLAYER_STORE_NAME), envConf);

        File storage = getStorageRoot(CACHE_LOCATION_EXTERNAL);
        this.logger = new ComposedLogger(new AndroidLogger(),
                createFileLogger(storage, store, false, isMain ? null : label));
        envConf.logProperties(envConf.getDefaults());

        initStorage(storage);
        initInfo(new AndroidPlayerInfo(context, preferences), isMain, label);
        initServices();
        this.userProfileProperties = new AndroidPropertyStore(context, USER_PROFILE_STORE_NAME);
        updateVideoLoopMode();
        updateVideoTransitionMode();
    }

    private static String getProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= 28 && Application.getProcessName() != null) {
            return Application.getProcessName();
        }
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return context.getPackageName();
    }

    // STATICS -------------------------------

    /**
     * The preferences file that SharedStore reads (the app's default preferences).
     */
    public static String getSharedPreferencesName(Context context) {
        return context.getPackageName() + "_preferences";
    }

    public static boolean isSdk26Plus() {
        return Build.VERSION.SDK_INT >= 26;
    }

    /**
     * An exact alarm, also while the device is idle where the platform allows it.
     */
    public static void setExactAlarm(AlarmManager alarmManager, int type, long triggerAt, PendingIntent operation) {
        if (Build.VERSION.SDK_INT >= 23) {
            alarmManager.setExactAndAllowWhileIdle(type, triggerAt, operation);
        } else if (Build.VERSION.SDK_INT >= 19) {
            alarmManager.setExact(type, triggerAt, operation);
        } else {
            alarmManager.set(type, triggerAt, operation);
        }
    }

    /**
     * Every service calls startForeground when created, so from SDK 26 it is started as a
     * foreground service.
     */
    public static void startService(Context context, Intent intent) {
        if (isSdk26Plus()) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static Notification buildNotification(Context context, int icon, String title, String text, boolean ongoing) {
        NotificationUtil.createNotificationChannel(context, NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_TITLE,
                NotificationManager.IMPORTANCE_LOW);
        Notification.Builder builder = NotificationUtil.createNotificationBuilder(context, NOTIFICATION_CHANNEL_ID, icon, title, text);
        builder.setOngoing(ongoing);
        return builder.build();
    }

    /**
     * Marks a fast restart; readable from every process of the app.
     */
    public static void setFastRestart(Context context) {
        setFlag(context, FAST_RESTART_FLAG);
    }

    private static void setFlag(Context context, String name) {
        try {
            new File(context.getFilesDir(), name).createNewFile();
        } catch (IOException e) {
            AppContext.logger().error(AndroidAppContext.class, "cannot set flag " + name, e);
        }
    }

    private static boolean isFlag(Context context, String name) {
        return new File(context.getFilesDir(), name).exists();
    }

    private static boolean clearFlag(Context context, String name) {
        return new File(context.getFilesDir(), name).delete();
    }

    // ANDROID ------------------------------

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public IApplicationServices getApplicationServices() {
        return applicationServices;
    }

    @Override
    public void setPlayerActivity(ViewerActivity activity) {
        playerActivity = new WeakReference<Activity>(activity);
    }

    @Override
    public Activity getCurrentPlayer() {
        return playerActivity.get();
    }

    private File getStorageRoot(String location) {
        if (CACHE_LOCATION_INTERNAL.equals(location)) {
            return context.getFilesDir();
        }
        if (StringUtils.isBlank(location) || CACHE_LOCATION_EXTERNAL.equals(location)) {
            File external = context.getExternalFilesDir(null);
            return external != null ? external : context.getFilesDir();
        }
        return new File(location);
    }

    /**
     * The cache directory for a cache location value: "cache" under the external or internal
     * files directory, or under the given path.
     */
    @Override
    public File getCacheDirectory(String location) {
        return new File(getStorageRoot(location), "cache");
    }

    /**
     * The cache directory of the "cacheLocation" preference.
     */
    @Override
    public File getCacheDirectory() {
        return getCacheDirectory(getSharedStore().getCacheLocation());
    }

    @Override
    public VideoLoopMode getVideoLoopMode() {
        return videoLoopMode;
    }

    @Override
    public VideoTransitionMode getVideoTransitionMode() {
        return videoTransitionMode;
    }

    @Override
    public VideoTransitionMode getVideoPresentationMode() {
        return videoTransitionMode;
    }

    /**
     * "videoLoopMode": a VideoLoopMode name, or "AUTO" (REWIND).
     */
    @Override
    public void updateVideoLoopMode() {
        String mode = getSharedStore().getVideoLoopMode();
        VideoLoopMode value = VideoLoopMode.REWIND;
        if (!SharedStore.AUTO.equals(mode)) {
            try {
                value = VideoLoopMode.valueOf(mode);
            } catch (IllegalArgumentException e) {
                logWarning("unknown video loop mode " + mode + ", using auto");
            }
        }
        videoLoopMode = value;
    }

    /**
     * "videoTransitionsMode": a VideoTransitionMode name, or "AUTO" (PERFORMANCE).
     */
    @Override
    public void updateVideoTransitionMode() {
        String mode = getSharedStore().getVideoTransitionsMode();
        VideoTransitionMode value = VideoTransitionMode.PERFORMANCE;
        if (!SharedStore.AUTO.equals(mode)) {
            try {
                value = VideoTransitionMode.valueOf(mode);
            } catch (IllegalArgumentException e) {
                logWarning("unknown video transition mode " + mode + ", using auto");
            }
        }
        videoTransitionMode = value;
    }

    @Override
    public void setUpgradeRestart() {
        setFlag(context, UPGRADE_RESTART_FLAG);
    }

    @Override
    public boolean isUpgradeRestart() {
        return isFlag(context, UPGRADE_RESTART_FLAG);
    }

    /**
     * @return whether the flag was set
     */
    @Override
    public boolean clearUpgradeRestart() {
        return clearFlag(context, UPGRADE_RESTART_FLAG);
    }

    @Override
    public void setFastRestart() {
        setFlag(context, FAST_RESTART_FLAG);
    }

    /**
     * @return whether the flag was set
     */
    @Override
    public boolean clearFastRestart() {
        return clearFlag(context, FAST_RESTART_FLAG);
    }

    // IAppContext ---------------------------

    /**
     * Keeps the screen on (and wakes it) with a wake lock while enabled.
     */
    @SuppressLint("WakelockTimeout")
    @Override
    public synchronized void keepScreenOn(boolean on) {
        if (on) {
            if (screenWakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                screenWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "signage:keepScreenOn");
                screenWakeLock.acquire();
            }
        } else if (screenWakeLock != null) {
            if (screenWakeLock.isHeld()) {
                screenWakeLock.release();
            }
            screenWakeLock = null;
        }
    }

    @Override
    public void printMemoryInfo(StringBuilder sb) {
        AndroidDebugUtil.printMemoryInfo(sb);
    }

    /**
     * A resource is an asset of the app.
     */
    @Override
    public InputStream getResource(String resource) throws IOException {
        return context.getAssets().open(resource);
    }

    @Override
    public IKalturaOfflineManager getKalturaOfflineManager() {
        return KalturaOfflineManager.getInstance(context);
    }

    /**
     * From the sticky HDMI_PLUGGED broadcast; UNDEFINED when the device never sent one.
     */
    @Override
    public HdmiState getHdmiState() {
        Intent hdmi = context.registerReceiver(null, new IntentFilter("android.intent.action.HDMI_PLUGGED"));
        if (hdmi == null) {
            return HdmiState.UNDEFINED;
        }
        return hdmi.getBooleanExtra("state", false) ? HdmiState.CONNECTED : HdmiState.DISCONNECTED;
    }

    @Override
    public void runOnUIThread(Runnable r, int delayMs) {
        uiHandler.postDelayed(r, delayMs);
    }

    @Override
    public void runOnUIThread(Runnable r) {
        uiHandler.post(r);
    }

    /**
     * Stores the flag and starts or stops the console service; a change made in the settings
     * (session) shows the console's notifications.
     *
     * @return the previous setting
     */
    @Override
    public boolean enableManageConsole(boolean enable, boolean session) {
        boolean old = getSharedStore().isManageConsoleEnabled();
        getSharedStore().setManageConsoleEnabled(enable);
        if (enable) {
            applicationServices.getManageConsole().start(context, true, session);
        } else {
            applicationServices.getManageConsole().stop(context, session);
        }
        return old;
    }

    /**
     * Stores the flag and starts or stops the guard monitor service.
     *
     * @return the previous setting
     */
    @Override
    public boolean enableRestartKeepAlive(boolean enable, boolean session) {
        boolean old = getSharedStore().isRestartKeepAlive();
        getSharedStore().setRestartKeepAlive(enable);
        if (enable) {
            applicationServices.getGuardMonitor().guardMonitorStartService(context);
        } else {
            applicationServices.getGuardMonitor().guardMonitorStopService(context);
        }
        return old;
    }

    /**
     * Stores the flag (the recorder runs in its own process and reads it from the preferences)
     * and starts or stops the log recorder. store: the change comes from the settings, otherwise
     * from a start parameter.
     *
     * @return the previous setting
     */
    @Override
    public boolean enableLogRecording(boolean enable, boolean store) {
        boolean old = getSharedStore().isLogRecorderEnabled();
        getSharedStore().setLogRecorderEnabled(enable);
        if (enable) {
            applicationServices.getLogRecorder().startRecord(context, store ? "settings" : "app");
        } else {
            applicationServices.getLogRecorder().stopRecord(context, false);
        }
        return old;
    }

    /**
     * Shows the text on screen (a toast) in the given ARGB colour.
     */
    @Override
    public void displaySystemMessage(IView view, final String text, final int argbColor) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                TextView tv = new TextView(context);
                tv.setText(text);
                tv.setTextColor(argbColor);
                tv.setBackgroundColor(0xC0000000);
                tv.setPadding(16, 8, 16, 8);
                Toast toast = new Toast(context);
                toast.setView(tv);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 32);
                toast.show();
            }
        });
    }

    /**
     * Argument order as the callers pass it: tag, id, icon. The notification is replaced and
     * cancelled by tag and id.
     */
    @Override
    public void displayNotification(String tag, int id, int icon, String title, String text, boolean ongoing) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(tag, id, buildNotification(context, icon, title, text, ongoing));
    }

    @Override
    public IPlayerApiServiceClient getPlayerApi() {
        return PlayerApiService.getRuntimeClient(context);
    }

    /**
     * Properties of the user's choices (selected screen), kept apart from the settings.
     */
    @Override
    public IPropertyStore getUserProfileProperties() {
        return userProfileProperties;
    }

    @Override
    public synchronized IMediaProcessor getMediaPreprocessor() {
        if (mediaProcessor == null) {
            mediaProcessor = new AndroidMediaProcessor();
        }
        return mediaProcessor;
    }
}
