package com.evbetia.player.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.Toast;

import androidx.core.app.JobIntentService;

import com.evbetia.player.app.App;
import com.evbetia.player.app.conf.AndroidAppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.output.TeeOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command: the host's part only. It starts the player under Robolectric the way Android
 * would: the Application from the manifest (its settings preset from a file first, as a user would
 * have set them), then the launcher activity, or the activity, service or broadcast given. It runs
 * the main looper in real time for the given seconds, following the activities and services the
 * player starts and the alarms it sets, replays the given user steps, then prints the texts on the
 * screen and saves a PNG of the top window. Not part of the test run (see README, "Start").
 *
 * System properties: start.settings (a properties file), start.activity, start.service,
 * start.broadcast (an action), start.extras (k=v,k=v for the start intent), start.seconds,
 * start.steps ("SECONDS@type:ID=TEXT", "SECONDS@click:ID", "SECONDS@key:KEYCODE[+ctrl][+alt]",
 * "SECONDS@tap:X,Y", "SECONDS@press:X,Y,MS", "SECONDS@pref:KEY" (a settings row by its preference key),
 * "SECONDS@choose:TEXT" (a list row by its text, e.g. in a list dialog or popup window), "SECONDS@clicktext:TEXT" (the
 * view showing the text), separated by ';'; type, click and key act in the dialog on top when one shows,
 * "android:NAME" names an android id such as android:edit or android:button1, "#N" the N-th text
 * field), start.deviceOwner (true: the device has the app's device admin receiver as device owner),
 * start.prefs (true: the app's settings at the end), start.screenshot (a PNG path, default start-screenshot.png in the build folder),
 * start.log (true: the log on standard output), start.tree (true: the view tree too), start.process
 * (the process name the app starts in, e.g. "<package>:ManageConsole" for a service's own process),
 * start.overlay (true: the app may draw over other apps), start.accessibility (true: the user has
 * enabled the app's accessibility services), step "SECONDS@freeze:N" (the main thread
 * hangs N seconds while the clock runs on),
 * start.qualifiers (the screen as resource qualifiers, default "w640dp-h360dp-land"), start.sdcard (a
 * folder as the external storage root, e.g. for the local config file).
 * Environment: LOGCAT_SOURCE (a file the log is appended to, which stubs/logcat/logcat reads), DPM_LOG (the
 * stubs/dpm/dpm log whose set-device-owner lines make the device owner).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartPlayer.PresetApp.class, shadows = {StartPlayer.WorkJobScheduler.class, StartPlayer.InstallerSession.class,
        StartPlayer.PlatformVideoView.class, StartPlayer.FramedSurfaceView.class, StartPlayer.Mp4MetadataRetriever.class,
        StartPlayer.OwnerPolicyManager.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartPlayer {

    /** The manifest's Application, with the settings file written to its preferences before it starts. */
    public static class PresetApp extends App {
        @Override
        public void onCreate() {
            String file = System.getProperty("start.settings");
            if (file != null && !file.isEmpty()) {
                presetSettings(this, new File(file));
            }
            String process = System.getProperty("start.process");
            if (process != null && !process.isEmpty()) {
                ShadowApplication.setProcessName(process);
            }
            ShadowProcess.setPid(PID);
            if (Boolean.getBoolean("start.log")) {
                ShadowLog.stream = System.out;
            }
            if (Boolean.getBoolean("start.deviceOwner")) {
                provisionDeviceOwner(this);
            }
            String sdcard = System.getProperty("start.sdcard");
            if (sdcard != null && !sdcard.isEmpty()) {
                ShadowEnvironment.setExternalStorageDirectory(new File(sdcard).getAbsoluteFile().toPath());
            }
            super.onCreate();
        }
    }

    static void presetSettings(Context context, File file) {
        Properties props = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            props.load(in);
        } catch (Exception e) {
            throw new IllegalArgumentException("can't read settings " + file, e);
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(
                AndroidAppContext.getSharedPreferencesName(context), Context.MODE_PRIVATE).edit();
        for (String key : props.stringPropertyNames()) {
            String value = props.getProperty(key).trim();
            if ("true".equals(value) || "false".equals(value)) {
                editor.putBoolean(key, Boolean.parseBoolean(value));
            } else {
                editor.putString(key, value);
            }
        }
        editor.commit();
    }

    private final List<Activity> activities = new ArrayList<>();
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("start.log")) {
            ShadowLog.stream = System.out;
        }
        String logcatSource = System.getenv("LOGCAT_SOURCE");
        if (logcatSource != null && !logcatSource.isEmpty()) {
            ShadowLog.stream = new PrintStream(new TeeOutputStream(new FileOutputStream(logcatSource),
                    ShadowLog.stream != null ? ShadowLog.stream : OutputStream.nullOutputStream()), true);
        }
        // A signage player's screen: landscape unless start.qualifiers says otherwise.
        RuntimeEnvironment.setQualifiers(System.getProperty("start.qualifiers", "w640dp-h360dp-land"));
        ShadowMediaPlayer.setMediaInfoProvider(StartPlayer::mediaInfo);
        // the device's camera, for the capture widget
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Application app = RuntimeEnvironment.getApplication();
        bindServices(app);
        if (Boolean.getBoolean("start.overlay")) {
            ShadowSettings.setCanDrawOverlays(true);
        }
        if (Boolean.getBoolean("start.accessibility")) {
            connectAccessibilityServices(app);
        }
        double seconds = Double.parseDouble(System.getProperty("start.seconds", "10"));
        Intent intent = startIntent();

        String service = System.getProperty("start.service");
        String broadcast = System.getProperty("start.broadcast");
        if (service != null) {
            intent.setClassName(app, service);
            startService(intent);
        } else if (broadcast != null) {
            intent.setAction(broadcast);
            app.sendBroadcast(intent);
        } else {
            String activity = System.getProperty("start.activity");
            if (activity == null) {
                Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
                ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
                activity = info != null ? info.activityInfo.name : app.getPackageManager()
                        .getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName();
            }
            intent.setClassName(app, activity);
            launch(intent);
        }

        List<String> steps = new ArrayList<>();
        for (String s : System.getProperty("start.steps", "").split(";")) {
            if (!s.trim().isEmpty()) steps.add(s.trim());
        }
        long start = System.currentTimeMillis();
        long last = start;
        while (System.currentTimeMillis() - start < seconds * 1000) {
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            follow(app);
            while (!steps.isEmpty() && stepTime(steps.get(0)) * 1000 <= now - start) {
                runStep(steps.remove(0));
                shadowOf(Looper.getMainLooper()).idle();
                last = System.currentTimeMillis(); // a step moves the clock itself (tap, freeze)
            }
        }
        report();
    }

    private static Intent startIntent() {
        Intent intent = new Intent();
        String extras = System.getProperty("start.extras", "");
        for (String kv : extras.split(",")) {
            int eq = kv.indexOf('=');
            if (eq > 0) intent.putExtra(kv.substring(0, eq), kv.substring(eq + 1));
        }
        return intent;
    }

    /** Starts what the player asked for since the last turn: activities, services, due alarms. */
    private static int toasts;

    /** The app's process id: this JVM's. A kill of it is only reported. */
    static final int PID = (int) ProcessHandle.current().pid();
    private static boolean killed;

    private void follow(Application app) throws IOException {
        surfaces();
        followDpm(app);
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("[start] toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (!killed && ShadowProcess.wasKilled(PID)) {
            killed = true;
            System.out.println("[start] the app's process " + PID + " was killed");
        }
        if (!accessibilityServices.isEmpty()) {
            List<AccessibilityEvent> events = shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE)).getSentAccessibilityEvents();
            for (; accessibilityEvents < events.size(); accessibilityEvents++) {
                AccessibilityEvent event = events.get(accessibilityEvents);
                for (int i = 0; i < accessibilityServices.size(); i++) {
                    if ((accessibilityEventTypes.get(i) & event.getEventType()) != 0) {
                        System.out.println("[start] accessibility event " + AccessibilityEvent.eventTypeToString(event.getEventType()));
                        accessibilityServices.get(i).onAccessibilityEvent(event);
                    }
                }
            }
        }
        ShadowApplication shadowApp = shadowOf(app);
        Intent next;
        while ((next = shadowApp.getNextStartedActivity()) != null) {
            launch(next);
        }
        while ((next = shadowApp.getNextStartedService()) != null) {
            startService(next);
        }
        synchronized (WorkJobScheduler.works) {
            while (!WorkJobScheduler.works.isEmpty()) {
                runWork(app, WorkJobScheduler.works.remove(0));
            }
        }
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            long now = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP
                    ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
            if (alarm.getTriggerAtMs() <= now && alarm.operation != null) {
                alarmManager.cancel(alarm.operation);
                try {
                    alarm.operation.send();
                } catch (PendingIntent.CanceledException e) {
                    System.out.println("[start] alarm canceled: " + e);
                }
            }
        }
    }

    private final Set<SurfaceView> surfaces = new HashSet<>();

    /**
     * The compositor's part: a SurfaceView shown in the top window gets its surface (its holder's
     * callbacks hear surfaceCreated and surfaceChanged), and loses it (surfaceDestroyed) when no
     * longer shown.
     */
    private void surfaces() {
        Activity activity = top();
        Set<SurfaceView> shown = new HashSet<>();
        if (activity != null) collectSurfaces(activity.getWindow().getDecorView(), shown);
        for (SurfaceView view : shown) {
            if (surfaces.add(view)) {
                ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
                holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        }
        for (Iterator<SurfaceView> it = surfaces.iterator(); it.hasNext(); ) {
            SurfaceView view = it.next();
            if (!shown.contains(view)) {
                it.remove();
                ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceDestroyed(holder);
            }
        }
    }

    private static void collectSurfaces(View view, Set<SurfaceView> shown) {
        if (view instanceof SurfaceView && view.isShown() && view.isAttachedToWindow()) shown.add((SurfaceView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectSurfaces(((ViewGroup) view).getChildAt(i), shown);
        }
    }

    /**
     * The media engine's part: a clip plays for the length that its file's header gives (mp4
     * moov/mvhd); no frame is decoded. A file without one is unknown, and the player gets the error.
     */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String path = ReflectionHelpers.getField(source, "dataSource");
        if (path.startsWith("file:")) path = Uri.parse(path).getPath();
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            long ms = mp4Duration(file, 0, file.length());
            return ms > 0 ? new ShadowMediaPlayer.MediaInfo((int) ms, 0) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** The media engine's part for the metadata retriever: a clip's duration is the one its mp4 header gives. */
    @Implements(android.media.MediaMetadataRetriever.class)
    public static class Mp4MetadataRetriever extends org.robolectric.shadows.ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            ShadowMediaPlayer.MediaInfo info = mediaInfo(DataSource.toDataSource(path));
            if (info != null) addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(info.duration));
            super.setDataSource(path);
        }
    }

    private static long mp4Duration(RandomAccessFile file, long from, long to) throws IOException {
        long at = from;
        while (at + 8 <= to) {
            file.seek(at);
            long size = file.readInt() & 0xffffffffL;
            byte[] type = new byte[4];
            file.readFully(type);
            long header = 8;
            if (size == 1) {
                size = file.readLong();
                header = 16;
            } else if (size == 0) {
                size = to - at;
            }
            String name = new String(type, StandardCharsets.ISO_8859_1);
            if (name.equals("moov")) return mp4Duration(file, at + header, at + size);
            if (name.equals("mvhd")) {
                int version = file.readUnsignedByte();
                file.skipBytes(3 + (version == 1 ? 16 : 8));
                long scale = file.readInt() & 0xffffffffL;
                long units = version == 1 ? file.readLong() : file.readInt() & 0xffffffffL;
                return scale > 0 ? units * 1000 / scale : -1;
            }
            if (size < header) break;
            at += size;
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) {
        try {
            ComponentName component = intent.getComponent();
            if (component == null) {
                System.out.println("[start] not an explicit activity, ignored: " + intent);
                return;
            }
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            System.out.println("[start] activity " + component.getClassName() + " action=" + intent.getAction());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            if (!activities.isEmpty()) {
                Activity top = activities.get(activities.size() - 1);
                if (!top.isFinishing()) controllers.get(controllers.size() - 1).pause().stop();
                else if (!top.isDestroyed()) controllers.get(controllers.size() - 1).pause().stop().destroy();
            }
            controllers.add(controller);
            activities.add(controller.get());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The device provisioned with the app's device admin receiver as device owner, as dpm set-device-owner does. */
    private static void provisionDeviceOwner(Application app) {
        Intent enabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(enabled, 0)) {
            setDeviceOwner(app, new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        }
    }

    /** The component made device owner and (once) active admin, as on a device. */
    private static void setDeviceOwner(Application app, ComponentName admin) {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setDeviceOwner(admin);
        System.out.println("[start] device owner " + admin.flattenToShortString());
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
    }

    private static final File DPM_LOG = new File(System.getenv().getOrDefault("DPM_LOG", "/tmp/dpm-standin.log"));
    private long dpmLogRead = DPM_LOG.length();

    /** A set-device-owner line for the app's package that the dpm stand-in logged during the run makes that component owner. */
    private void followDpm(Application app) throws IOException {
        if (DPM_LOG.length() <= dpmLogRead) return;
        try (RandomAccessFile log = new RandomAccessFile(DPM_LOG, "r")) {
            log.seek(dpmLogRead);
            String line;
            while ((line = log.readLine()) != null) {
                String[] words = line.trim().split(" ");
                ComponentName admin = words.length == 3 && words[1].equals("set-device-owner") ? ComponentName.unflattenFromString(words[2]) : null;
                if (admin != null && admin.getPackageName().equals(app.getPackageName())) setDeviceOwner(app, admin);
            }
            dpmLogRead = log.getFilePointer();
        }
    }

    /** The device's policy manager: clearing the device owner throws for an app that is not owner, else clears the owner and its admin. */
    @Implements(DevicePolicyManager.class)
    public static class OwnerPolicyManager extends ShadowDevicePolicyManager {
        @Implementation
        protected void clearDeviceOwnerApp(String packageName) {
            if (!isDeviceOwnerApp(packageName)) throw new SecurityException(packageName + " is not the device owner");
            removeActiveAdmin(getDeviceOwnerComponentOnAnyUser());
            ReflectionHelpers.setStaticField(ShadowDevicePolicyManager.class, "deviceOwner", null);
        }
    }

    /**
     * The platform's own VideoView in place of Robolectric's stand-in, which only records calls:
     * it opens the (shadowed) MediaPlayer when its surface comes, as on a device.
     */
    @Implements(VideoView.class)
    public static class PlatformVideoView extends FramedSurfaceView {
    }

    /** A SurfaceView whose surface keeps the last frame drawn into it, for the screenshot. */
    @Implements(SurfaceView.class)
    public static class FramedSurfaceView extends ShadowSurfaceView {
        private final FrameHolder holder = new FrameHolder();

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }
    }

    /** A surface of the size last given, whose canvas draws into a bitmap; the last one posted is the frame shown. */
    public static class FrameHolder extends ShadowSurfaceView.FakeSurfaceHolder {
        private int width;
        private int height;
        private Bitmap drawing;
        volatile Bitmap frame;

        @Override
        public void emitSurfaceChanged(int format, int width, int height) {
            this.width = width;
            this.height = height;
            super.emitSurfaceChanged(format, width, height);
        }

        @Override
        public synchronized Canvas lockCanvas() {
            if (width <= 0 || height <= 0) return null;
            drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            return new Canvas(drawing);
        }

        @Override
        public Canvas lockCanvas(android.graphics.Rect dirty) {
            return lockCanvas();
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            frame = drawing;
        }

        @Override
        public android.graphics.Rect getSurfaceFrame() {
            return new android.graphics.Rect(0, 0, width, height);
        }
    }

    /**
     * The system's installer for a PackageInstaller session: it takes the package written to the
     * session and, on commit, reports to the session's status receiver: success for a package (a zip
     * holding AndroidManifest.xml), an invalid package for anything else.
     */
    @Implements(PackageInstaller.Session.class)
    public static class InstallerSession extends ShadowPackageInstaller.ShadowSession {
        private final ByteArrayOutputStream written = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) {
            return written;
        }

        @Implementation
        @Override
        protected void fsync(OutputStream out) {
        }

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            boolean apk = false;
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(written.toByteArray()))) {
                for (ZipEntry entry; !apk && (entry = zip.getNextEntry()) != null; ) apk = entry.getName().equals("AndroidManifest.xml");
            } catch (IOException e) {
                // not a zip
            }
            System.out.println("[start] installer: session committed with " + written.size() + " bytes, " + (apk ? "installed" : "not a package"));
            Intent result = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, apk ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE_INVALID)
                    .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, apk ? "INSTALL_SUCCEEDED" : "INSTALL_FAILED_INVALID_APK");
            try {
                statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, result, null, null);
            } catch (IntentSender.SendIntentException e) {
                System.out.println("[start] installer: " + e);
            }
        }
    }

    /** The running services, one instance per class as on Android, until they stop themselves. */
    private static final Map<String, Service> services = new HashMap<>();
    private static final Map<String, IBinder> binders = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    private static synchronized Service service(String className, Intent intent) throws ClassNotFoundException {
        Service service = services.get(className);
        if (service != null && shadowOf(service).isStoppedBySelf()) {
            service.onDestroy();
            service = null;
        }
        if (service == null) {
            service = Robolectric.buildService((Class<? extends Service>) Class.forName(className), intent).create().get();
            services.put(className, service);
        }
        return service;
    }

    private static void startService(Intent intent) {
        try {
            System.out.println("[start] service " + intent.getComponent().getClassName() + " action=" + intent.getAction());
            service(intent.getComponent().getClassName(), intent).onStartCommand(intent, 0, 1);
        } catch (Exception e) {
            System.out.println("[start] service failed: " + intent + ": " + e);
        }
    }

    /**
     * Binding to a service of the manifest gives its onBind binder, the service created on the
     * first call; seen from another process (android:process) it is the binder's proxy side.
     */
    private static void bindServices(Application app) throws Exception {
        String process = Application.getProcessName();
        ServiceInfo[] infos = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : infos == null ? new ServiceInfo[0] : infos) {
            ComponentName name = new ComponentName(app, info.name);
            boolean remote = !info.processName.equals(process);
            IBinder binder = (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[] {IBinder.class},
                    (proxy, method, args) -> {
                        IBinder real = binders.get(info.name);
                        if (real == null) {
                            // the service is created and bound on the main thread, as Android does
                            FutureTask<IBinder> bind = new FutureTask<>(() ->
                                    service(info.name, new Intent().setComponent(name)).onBind(new Intent().setComponent(name)));
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                bind.run();
                            } else {
                                new Handler(Looper.getMainLooper()).post(bind);
                            }
                            real = bind.get();
                            if (real == null) throw new IllegalStateException("no binder from " + info.name);
                            binders.put(info.name, real);
                        }
                        if (remote && method.getName().equals("queryLocalInterface")) return null;
                        try {
                            return method.invoke(real, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    });
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, binder);
        }
    }

    private static final List<AccessibilityService> accessibilityServices = new ArrayList<>();
    private static final List<Integer> accessibilityEventTypes = new ArrayList<>();
    private static int accessibilityEvents;

    /** The user has enabled the app's accessibility services: the system connects them and sends them the UI's events. */
    private static void connectAccessibilityServices(Application app) throws Exception {
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
        ServiceInfo[] infos = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES | PackageManager.GET_META_DATA).services;
        for (ServiceInfo info : infos == null ? new ServiceInfo[0] : infos) {
            if (Manifest.permission.BIND_ACCESSIBILITY_SERVICE.equals(info.permission)) {
                // the event types its configuration (meta-data android.accessibilityservice) asks for
                XmlResourceParser config = info.loadXmlMetaData(app.getPackageManager(), AccessibilityService.SERVICE_META_DATA);
                while (config.next() != XmlResourceParser.START_TAG) { }
                accessibilityEventTypes.add(config.getAttributeIntValue("http://schemas.android.com/apk/res/android", "accessibilityEventTypes", 0));
                AccessibilityService service = (AccessibilityService) service(info.name, new Intent().setComponent(new ComponentName(app, info.name)));
                Method connected = AccessibilityService.class.getDeclaredMethod("onServiceConnected");
                connected.setAccessible(true);
                connected.invoke(service);
                accessibilityServices.add(service);
                System.out.println("[start] accessibility service connected: " + info.name);
            }
        }
    }

    /** Work of a JobIntentService, handed to it on a background thread as the job scheduler would. */
    private static void runWork(Application app, JobWorkItem work) {
        System.out.println("[start] job work " + work.getIntent().getComponent().getClassName());
        Service service;
        try {
            service = service(work.getIntent().getComponent().getClassName(), work.getIntent());
        } catch (Exception e) {
            System.out.println("[start] job work failed: " + work.getIntent() + ": " + e);
            return;
        }
        new Thread(() -> {
            try {
                Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, work.getIntent());
            } catch (Exception e) {
                System.out.println("[start] job work failed: " + work.getIntent() + ": " + e);
            }
        }, "job-work").start();
    }

    /** The job scheduler, keeping the work that JobIntentService enqueues (Robolectric's drops it). */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<JobWorkItem> works = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            synchronized (works) {
                works.add(new JobWorkItem(new Intent(work.getIntent()).setComponent(job.getService())));
            }
            return super.enqueue(job, work);
        }
    }

    private Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing() && !activities.get(i).isDestroyed()) return activities.get(i);
        }
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    private static double stepTime(String step) {
        int at = step.indexOf('@');
        return at > 0 ? Double.parseDouble(step.substring(0, at)) : 0;
    }

    private void runStep(String step) {
        Activity activity = top();
        String action = step.substring(step.indexOf('@') + 1);
        String verb = action.substring(0, action.indexOf(':'));
        String arg = action.substring(action.indexOf(':') + 1);
        System.out.println("[start] step " + step);
        if (activity == null) return;
        View root = activity.getWindow().getDecorView();
        switch (verb) {
            case "type": {
                View view = find(activity, arg.substring(0, arg.indexOf('=')));
                ((TextView) view).setText(arg.substring(arg.indexOf('=') + 1));
                break;
            }
            case "click":
            case "clicktext": {
                View view = verb.equals("click") ? find(activity, arg) : findText(activity, arg);
                int[] xy = new int[2];
                view.getLocationInWindow(xy);
                Dialog dialog = dialog();
                tap(dialog != null && view.getRootView() == dialog.getWindow().getDecorView() ? dialog : activity, xy[0] + view.getWidth() / 2f, xy[1] + view.getHeight() / 2f, 50);
                break;
            }
            case "tap":
            case "press": {
                String[] p = arg.split(",");
                tap(activity, Float.parseFloat(p[0]), Float.parseFloat(p[1]), p.length > 2 ? Long.parseLong(p[2]) : 50);
                break;
            }
            case "freeze": {
                // the main thread hangs for the seconds given while the clock runs on
                long end = System.currentTimeMillis() + (long) (Double.parseDouble(arg) * 1000);
                for (long last = System.currentTimeMillis(), now; (now = System.currentTimeMillis()) < end; last = now) {
                    ShadowSystemClock.advanceBy(Duration.ofMillis(now - last));
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
                break;
            }
            case "key": {
                String[] parts = arg.split("\\+");
                int meta = 0;
                for (int i = 1; i < parts.length; i++) {
                    meta |= "ctrl".equals(parts[i]) ? KeyEvent.META_CTRL_ON : "alt".equals(parts[i]) ? KeyEvent.META_ALT_ON : 0;
                }
                int code = KeyEvent.keyCodeFromString(parts[0].startsWith("KEYCODE_") ? parts[0] : "KEYCODE_" + parts[0]);
                long now = SystemClock.uptimeMillis();
                Window.Callback window = dialog() != null ? dialog() : activity;
                window.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, meta));
                window.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0, meta));
                break;
            }
            case "pref":
            case "choose": {
                Dialog dialog = dialog();
                PopupWindow popup = popup(activity);
                clickRow(dialog != null ? dialog.getWindow().getDecorView() : popup != null ? popup.getContentView() : root, arg, verb.equals("pref"));
                break;
            }
            default:
                throw new IllegalArgumentException("unknown step " + step + " on " + root);
        }
    }

    /** The popup window shown last, while it shows. */
    private static PopupWindow popup(Activity activity) {
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup : null;
    }

    /** The dialog on top of the activity, when one shows. */
    private static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** Clicks the row of a list in the window whose preference has the key, or whose item reads the text. */
    private static void clickRow(View root, String keyOrText, boolean byKey) {
        List<ListView> lists = new ArrayList<>();
        collectLists(root, lists);
        for (ListView list : lists) {
            for (int i = 0; i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                if (byKey ? item instanceof Preference && keyOrText.equals(((Preference) item).getKey()) : keyOrText.equals(String.valueOf(item))) {
                    list.setSelection(i);
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no list row " + keyOrText);
    }

    private static void collectLists(View view, List<ListView> lists) {
        if (view instanceof ListView) lists.add((ListView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectLists(((ViewGroup) view).getChildAt(i), lists);
        }
    }

    /** The visible view showing the text, in the dialog on top or else the activity. */
    private static View findText(Activity activity, String text) {
        Dialog dialog = dialog();
        List<View> found = new ArrayList<>();
        collectViews(dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView(), found,
                v -> v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()));
        if (found.isEmpty()) throw new IllegalArgumentException("no view showing " + text);
        return found.get(0);
    }

    private static void collectViews(View view, List<View> found, java.util.function.Predicate<View> test) {
        if (test.test(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectViews(((ViewGroup) view).getChildAt(i), found, test);
        }
    }

    private static View find(Activity activity, String idName) {
        if (idName.startsWith("#")) {
            // the n-th text field of the dialog on top, or else of the activity (fields without an id)
            Dialog dialog = dialog();
            List<View> edits = new ArrayList<>();
            collectViews(dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView(), edits,
                    v -> v instanceof android.widget.EditText && v.isShown());
            return edits.get(Integer.parseInt(idName.substring(1)));
        }
        boolean android = idName.startsWith("android:");
        int id = activity.getResources().getIdentifier(android ? idName.substring(8) : idName, "id", android ? "android" : activity.getPackageName());
        Dialog dialog = dialog();
        View view = id != 0 && dialog != null ? dialog.findViewById(id) : null;
        view = view == null && id != 0 ? activity.findViewById(id) : view;
        if (view == null) throw new IllegalArgumentException("no view with id " + idName);
        return view;
    }

    /** A finger down, held for the given time of the looper's clock, then up. */
    private static void tap(Window.Callback window, float x, float y, long holdMs) {
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    private void report() throws Exception {
        if (Boolean.getBoolean("start.prefs")) {
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("[start] settings now:");
            new java.util.TreeMap<>(app.getSharedPreferences(AndroidAppContext.getSharedPreferencesName(app), Context.MODE_PRIVATE)
                    .getAll()).forEach((k, v) -> System.out.println("  " + k + "=" + v));
        }
        Activity activity = top();
        if (activity == null) {
            System.out.println("[start] no activity on the screen");
            return;
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("[start] top activity " + activity.getClass().getName() + ", texts on the screen:");
        printTexts(root);
        if (popup(activity) != null) {
            System.out.println("[start] popup window, texts:");
            printTexts(popup(activity).getContentView());
        }
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            if (toast.getView() instanceof TextView) {
                System.out.println("[start] toast: " + ((TextView) toast.getView()).getText());
            }
        }
        if (Boolean.getBoolean("start.tree")) {
            printTree(root, "  ");
        }
        String png = System.getProperty("start.screenshot", System.getProperty("build.dir", "target") + "/start-screenshot.png");
        int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // As ViewRootImpl.draw does for a frame: the drawing time is now, so the views' animations
        // (run by Robolectric on SystemClock.uptimeMillis) are drawn as they stand, not as before their start.
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        Canvas screen = new Canvas(bitmap);
        root.draw(screen);
        // the surfaces' last frames, over the window where their views are
        for (SurfaceView view : surfaces) {
            Bitmap frame = ((FrameHolder) ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder()).frame;
            if (frame != null && view.getRootView() == root) {
                int[] xy = new int[2];
                view.getLocationInWindow(xy);
                screen.drawBitmap(frame, xy[0], xy[1], null);
            }
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] screenshot " + new File(png).getAbsolutePath() + " (" + w + "x" + h + ")");
    }

    private static void printTree(View view, String indent) {
        System.out.println(indent + view.getClass().getName() + " " + view.getLeft() + "," + view.getTop()
                + " " + view.getWidth() + "x" + view.getHeight() + (view.getVisibility() == View.VISIBLE ? "" : " hidden")
                + (view.getAlpha() != 1 ? " alpha=" + view.getAlpha() : "") + (view.getScaleX() != 1 ? " scale=" + view.getScaleX() + " pivot=" + view.getPivotX() + "," + view.getPivotY() + " tr=" + view.getTranslationX() + "," + view.getTranslationY() : "")
                + (view.getBackground() != null ? " bg=" + view.getBackground() : "") + " layer=" + view.getLayerType()
                + (view.getAnimation() != null ? " anim=" + view.getAnimation().getClass().getSimpleName() + (view.getAnimation().hasEnded() ? " ended" : view.getAnimation().hasStarted() ? " running" : " waiting") : ""));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTree(group.getChildAt(i), indent + "  ");
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = "-";
            try {
                id = view.getResources().getResourceEntryName(view.getId());
            } catch (Exception e) {
                // a view without a resource id
            }
            System.out.println("  [" + id + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
