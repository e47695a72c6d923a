package com.evbetia.player.app.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.evbetia.android.player.AdminReceiver;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.host.StandInServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Jobs 12 and 13: "latest" reads the versions file, downloads that package and, the player being
 * device owner through AdminReceiver, installs it with PackageInstaller; the result comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeCheckerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void latestVersionIsDownloadedAndInstalledAsDeviceOwner() throws Exception {
        File root = tmp.getRoot();
        new File(root, "upgrade").mkdirs();
        byte[] apk = {'P', 'K', 3, 4, 1, 2};
        // The 1.0.5 package is a single zero byte, and its name does not end in -1.2.apk, so the
        // checks below never match it.
        Files.write(new File(root, "upgrade/evbetia-rel-1.0.5.apk").toPath(), new byte[] {0});
        Files.write(new File(root, "upgrade/evbetia-rel-1.2.apk").toPath(), apk);
        Files.write(new File(root, "upgrade/evbetia-dev-1.2.apk").toPath(), apk);
        Context context = RuntimeEnvironment.getApplication();
        ComponentName admin = new ComponentName(context, AdminReceiver.class);
        // declared as a device admin (dpm set-device-owner names it)
        assertEquals(Manifest.permission.BIND_DEVICE_ADMIN, context.getPackageManager().getReceiverInfo(admin, 0).permission);
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Robolectric's policy manager shadow reports this receiver as device owner from here on.
        shadowOf(dpm).setDeviceOwner(admin);
        try (StandInServer server = new StandInServer(root)) {
            // commit writes synchronously, so the three keys are in place before UpgradeChecker
            // runs.
            context.getSharedPreferences(AndroidAppContext.getSharedPreferencesName(context), Context.MODE_PRIVATE).edit()
                    .putString("upgradeVersion", "latest")
                    .putString("static.upgrade.server", server.url() + "upgrade/")
                    .putString("static.upgrade.versions", server.url() + "upgrade/versions.json").commit();
            new UpgradeChecker(context).run();
            // Runs what has been posted to the main looper so far, so work handed to the main
            // thread is done before the server closes and the assertions run.
            shadowOf(Looper.getMainLooper()).idle();
        }
        File[] downloaded = context.getFilesDir().listFiles((dir, name) -> name.endsWith("-1.2.apk"));
        assertTrue(downloaded.length == 1);
        assertArrayEquals(apk, Files.readAllBytes(downloaded[0].toPath()));
        // the installer's answer reaches the player
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("install result")));
    }
}
