package com.evbetia.player.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evbetia.player.app.App;
import com.evbetia.player.app.conf.AndroidAppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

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
 * "SECONDS@tap:X,Y", "SECONDS@press:X,Y,MS", separated by ';'), start.screenshot (a PNG path),
 * start.log (true: the log on standard output), start.tree (true: the view tree too).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartPlayer.PresetApp.class)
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
        Application app = RuntimeEnvironment.getApplication();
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
    private void follow(Application app) {
        ShadowApplication shadowApp = shadowOf(app);
        Intent next;
        while ((next = shadowApp.getNextStartedActivity()) != null) {
            launch(next);
        }
        while ((next = shadowApp.getNextStartedService()) != null) {
            startService(next);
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
            }
            controllers.add(controller);
            activities.add(controller.get());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            System.out.println("[start] service " + cls.getName() + " action=" + intent.getAction());
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        } catch (Exception e) {
            System.out.println("[start] service failed: " + intent + ": " + e);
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
            case "click": {
                View view = find(activity, arg);
                int[] xy = new int[2];
                view.getLocationInWindow(xy);
                tap(activity, xy[0] + view.getWidth() / 2f, xy[1] + view.getHeight() / 2f, 50);
                break;
            }
            case "tap":
            case "press": {
                String[] p = arg.split(",");
                tap(activity, Float.parseFloat(p[0]), Float.parseFloat(p[1]), p.length > 2 ? Long.parseLong(p[2]) : 50);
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
                activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, meta));
                activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0, meta));
                break;
            }
            default:
                throw new IllegalArgumentException("unknown step " + step + " on " + root);
        }
    }

    private static View find(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = id != 0 ? activity.findViewById(id) : null;
        if (view == null) throw new IllegalArgumentException("no view with id " + idName);
        return view;
    }

    /** A finger down, held for the given time of the looper's clock, then up. */
    private static void tap(Activity activity, float x, float y, long holdMs) {
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    private void report() throws Exception {
        Activity activity = top();
        if (activity == null) {
            System.out.println("[start] no activity on the screen");
            return;
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("[start] top activity " + activity.getClass().getName() + ", texts on the screen:");
        printTexts(root);
        if (Boolean.getBoolean("start.tree")) {
            printTree(root, "  ");
        }
        String png = System.getProperty("start.screenshot", "target/start-screenshot.png");
        int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] screenshot " + new File(png).getAbsolutePath() + " (" + w + "x" + h + ")");
    }

    private static void printTree(View view, String indent) {
        System.out.println(indent + view.getClass().getName() + " " + view.getLeft() + "," + view.getTop()
                + " " + view.getWidth() + "x" + view.getHeight() + (view.getVisibility() == View.VISIBLE ? "" : " hidden")
                + (view.getAlpha() != 1 ? " alpha=" + view.getAlpha() : "") + (view.getScaleX() != 1 ? " scale=" + view.getScaleX() + " pivot=" + view.getPivotX() + "," + view.getPivotY() + " tr=" + view.getTranslationX() + "," + view.getTranslationY() : "")
                + (view.getBackground() != null ? " bg=" + view.getBackground() : "") + " layer=" + view.getLayerType());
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
