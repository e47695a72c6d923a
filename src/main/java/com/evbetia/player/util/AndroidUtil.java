/*
 * Device-level helpers for the player: install-source and version checks, root and device-owner
 * detection, and two ways of upgrading the app. installApk runs pm install through a root shell
 * script and relaunches the package, while installApkAsDeviceOwner streams the APK into a
 * PackageInstaller session whose result comes back through a one-shot broadcast. The overlay
 * permission and system properties are read through reflection.
 */
package com.evbetia.player.util;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.evbetia.android.player.AdminReceiver;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class AndroidUtil {

    /**
     * True only when an installer package is recorded and it is neither adb nor one of the two
     * stock package installers; any error counts as true.
     */
    public static boolean isInstalledFromMarket(Context context) {
        try {
            final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());

            // installer == null is very suspicious
            boolean noInstaller = StringUtils.isBlank(installer);
            return !noInstaller &&
                !"adb".equals(installer) &&
                    !"com.google.android.packageinstaller".equals(installer) &&
                    !"com.android.packageinstaller".equals(installer);
        } catch (Throwable th) {
            // ignore
            return true;
        }
    }

    /**
     * Returns the manifest versionName, or null after logging when the package lookup fails.
     */
    public static String getApplicationVersion(Context context) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppContext.logger().wtf(AndroidUtil.class, "", e);
            version = null;
        }

        return version;
    }

    public static boolean checkRootAvailable() {
        // Requires granted root and an OS older than Marshmallow.
        return RootTools.isAccessGiven() && Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /**
     * Checks the active device admins, so an active admin component of this package makes this
     * true only when this package is also the device owner.
     */
    public static boolean isApplicationIsDeviceOwner(Context context) {
        // Device owner checks need Marshmallow or later; older systems always report false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            AppContext.logger().debug("AndroidUtil", "Android OS is too old");
            return false;
        }

        @SuppressLint("WrongConstant") DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService("device_policy");

        if (manager != null) {
            List<ComponentName> activeAdmins = manager.getActiveAdmins();

            if (!CollectionsUtil.isEmpty(activeAdmins)) {
                for (ComponentName componentName : activeAdmins) {
                    // Only components of this package count, and the owner check is made on that
                    // same package name.
                    if (context.getPackageName().equals(componentName.getPackageName()) && manager.isDeviceOwnerApp(componentName.getPackageName())) {
                        return true;
                    }
                }
            }
        }

        AppContext.logger().debug("AndroidUtil", "player not a device owner");
        return false;
    }

    public static boolean isPossibleToSetAsDeviceOwner() {
        // Strictly newer than Marshmallow, so Marshmallow itself fails here even though
        // isApplicationIsDeviceOwner accepts it.
        return RootTools.isAccessGiven() && (Build.VERSION.SDK_INT > Build.VERSION_CODES.M);
    }

    public static void tryToSetDeviceOwner() {
        try {
            boolean isSupportedAndroidVersion = Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
            boolean isRootAvailable = RootTools.isRootAvailable();

            if (!isSupportedAndroidVersion) {
                AppContext.logger().debug("AndroidUtil", "Android OS is too old");
                return;
            }

            // Missing root is only logged; the command is still sent.
            if (!isRootAvailable) {
                AppContext.logger().debug("AndroidUtil", "root unavailable");
            }

            // Builds the short package/class name of AdminReceiver for the dpm command line.
            String adminReceiverName = new ComponentName(AndroidAppContext.getInstance().getContext(), AdminReceiver.class).flattenToShortString();

            if (StringUtils.isEmpty(adminReceiverName)) {
                AppContext.logger().debug("AndroidUtil", "admin receiver name not detected");
                return;
            }

            Command command = new Command(825, "dpm set-device-owner " + adminReceiverName);
            // Hands the command to a root shell; this method does not read its result.
            RootTools.getShell(true).add(command);
        } catch (Exception e) {
            // Any exception, including shell failures, is logged and swallowed.
            AppContext.logger().error("AndroidUtil", "magic error: " + e);
        }
    }

    /**
     * Installs the APK as root and relaunches the app. The upgrade-restart flag is set before
     * anything is tried, whether or not the install succeeds. Any failure, such as an archive
     * without activities or a non-zero exit, ends as a long toast.
     */
    public static void installApk(File apkFile, Context context) {
        IAndroidAppContext appContext = AndroidAppContext.getInstance();
        appContext.setUpgradeRestart();

        File processLauncher = null;
        BufferedReader reader = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
            String packageName = packageInfo.packageName;
            // The first activity listed in the archive is the one relaunched after install.
            String activityName = packageInfo.activities[0].name;

            processLauncher = File.createTempFile("installSignage", ".sh");
            // -r replaces the installed app and -d allows a lower version code; am start runs only
            // if the install succeeded, five seconds later.
            FileUtils.writeStringToFile(processLauncher, "pm install -r -d " + shellQuote(apkFile.getAbsolutePath()) + " && sleep 5 && am start " + shellQuote(packageName + "/" + activityName));
            processLauncher.setExecutable(true, false);

            // Stderr is merged into stdout so the loop below sees every line of output.
            ProcessBuilder builder = new ProcessBuilder().command("su", "-c", processLauncher.getAbsolutePath()).redirectErrorStream(true);

            final Process process = builder.start();
            final StringBuilder processOutput = new StringBuilder();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));

            while (true) {
                String output = reader.readLine();

                if (output == null) {
                    break;
                }

                appContext.getLogger().debug(AndroidUtil.class, "install: " + output);
                processOutput.append(output);
                processOutput.append("\n");
            }

            // Output is drained before waitFor, and a non-zero exit code raises an error carrying
            // the collected output.
            int result = process.waitFor();
            if (result != 0) {
                throw new RuntimeException("process failed with return code not equal to 0, output: " + processOutput);
            }
        } catch (Exception e) {
            Toast.makeText(context, "upgrade failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            // The script file is deleted whether or not the install succeeded.
            IOUtils.closeQuietly(reader);
            FileUtils.deleteQuietly(processLauncher);
        }
    }

    /**
     * Needs Lollipop or later; older systems only log. This app's package name is set on the
     * session, and the APK bytes are copied in 64 KiB chunks.
     */
    public static void installApkAsDeviceOwner(File apkFile, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();

            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(context.getPackageName());

            PackageInstaller.Session session = null;
            OutputStream packageInSession = null;
            FileInputStream fis = null;
            try {
                int sessionId = packageInstaller.createSession(params);
                session = packageInstaller.openSession(sessionId);
                packageInSession = session.openWrite("AndroidUtil", 0, -1);
                byte[] buffer = new byte[65536];
                fis = new FileInputStream(apkFile);

                int c;
                while((c = fis.read(buffer)) != -1) {
                    packageInSession.write(buffer, 0, c);
                }

                // Data is synced and both streams are closed before commit, as PackageInstaller
                // requires; the quiet closes in finally only matter when an error cut the copy
                // short.
                session.fsync(packageInSession);
                fis.close();
                packageInSession.close();
                session.commit(createIntentSender(context, sessionId));
            } catch (IOException e) {
                AppContext.logger().debug("AndroidUtil", "update apk as a device owner error: ", e);
            } finally {
                IOUtils.closeQuietly(fis);
                IOUtils.closeQuietly(packageInSession);
                IOUtils.closeQuietly(session);
            }
        } else {
            AppContext.logger().debug("AndroidUtil", "Android OS is too old");
        }
    }

    private static String shellQuote(String value) {
        // Wraps the value in single quotes and turns each inner quote into '\'' so the shell reads
        // it literally; a'b becomes 'a'\''b'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Registers a one-shot receiver and returns an intent sender for a broadcast aimed at this
     * package. Using sessionId as the request code keeps the pending intents of different sessions
     * apart.
     */
    private static IntentSender createIntentSender(Context context, int sessionId) {
        // The installer's result comes back to this process only, and is logged.
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A result without a status extra is reported as a failure.
                AppContext.logger().info("AndroidUtil", "install result: status " + intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                        + " " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                // Unregisters itself after the first result, so each receiver handles one install.
                context.unregisterReceiver(this);
            }
        }, new IntentFilter("com.evbetia.player.INSTALL_COMPLETE"));
        Intent intent = new Intent("com.evbetia.player.INSTALL_COMPLETE").setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId,
                intent, 0);
        return pendingIntent.getIntentSender();
    }

    /**
     * Looks up Settings.canDrawOverlays by reflection; if the method is missing or the call fails,
     * the answer is true.
     */
    public static boolean canDrawOverlay(Context context) {
        try {
            Method canDrawOverlaysMethod = Settings.class.getMethod("canDrawOverlays", Context.class);
            return (Boolean) canDrawOverlaysMethod.invoke(null, context);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Reflective handle to SystemProperties.get, looked up on first use and reused afterwards.
     */
    static Method systemPropertiesGet;
    public static String getSystemProperty(String propertyName) {
        String res = "";
        try {
            if (systemPropertiesGet == null) {
                Class<?> clazz = Class.forName("android.os.SystemProperties");
                systemPropertiesGet = clazz.getMethod("get", String.class);
            }
            Object value = systemPropertiesGet.invoke(null, propertyName);
            // Any failure or non-String value leaves the empty default; failures are logged with
            // the property name.
            if (value != null && (value instanceof String)) {
                res = (String) value;
            }
        } catch (Throwable th) {
            AppContext.logger().error(AndroidUtil.class, "getSystemProperty, failed to get " + propertyName, th);
        }

        return res;
    }
}
