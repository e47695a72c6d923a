/*
 * Runs once to decide whether the installed app should be replaced and, if so, downloads and
 * installs the matching APK. The target comes from the shared store. "off" or blank disables the
 * check. "latest" is resolved through a JSON versions file, and any other value is used as an
 * exact version. The APK name is built from the brandless and debug flags plus the version. The
 * install path is picked in order: root, then device owner. Failing both, it only tries to make
 * the app device owner, so installing waits for a later run.
 */
package com.evbetia.player.app.upgrade;

import android.content.Context;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.util.AndroidUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Comparator;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeChecker
        implements Runnable {

    /**
     * Shared by all instances; it holds no state, so reuse is harmless.
     */
    private static Comparator<String> VERSION_COMPARATOR = new VersionComparator();

    private Context context;

    public UpgradeChecker(Context context) {
        this.context = context;
    }

    public void run() {
        IAppContext appContext = AppContext.getInstance();
        String upgradeVersion = appContext.getSharedStore().getUpgradeVersion();
        if (StringUtils.isBlank(upgradeVersion) || "off".equals(upgradeVersion)) {
            return;
        }
        String applicationVersion = AndroidUtil.getApplicationVersion(context);
        // For "latest", a newer installed build is kept; an equal one is caught by the equality
        // check below. A fetch or parse failure is logged and ends the run without installing.
        if ("latest".equals(upgradeVersion)) {
            try {
                upgradeVersion = getLatestVersion();
                if (VERSION_COMPARATOR.compare(applicationVersion, upgradeVersion) > 0) {
                    return;
                }
            } catch (Exception e) {
                appContext.getLogger().warn(this, "failed to get the latest version", e);
                return;
            }
        }
        // For an exact version, any difference triggers an install, including a downgrade to an
        // older version.
        if (applicationVersion.equals(upgradeVersion)) {
            return;
        }
        // Example: brandless, debug, version "2.3.1" gives "signage-dev-2.3.1.apk", appended
        // directly to the static upgrade server string.
        String apk = (appContext.getEnvConf().isBrandless() ? "signage" : "evbetia") 
                + (appContext.getEnvConf().isDebug() ? "-dev-" : "-rel-") + upgradeVersion + ".apk";
        String url = appContext.getSharedStore().getStaticUpgradeServer() + apk;
        if(AndroidUtil.checkRootAvailable()){
            downloadAndInstallWithRoot(apk,url,appContext);
        } else if(AndroidUtil.isApplicationIsDeviceOwner(context)) {
            downloadAndInstallAsDeviceOwner(apk,url,appContext);
        } else if(AndroidUtil.isPossibleToSetAsDeviceOwner()) {
            AndroidUtil.tryToSetDeviceOwner();
        }
    }

    /**
     * Reads the whole versions file as UTF-8 and returns its "latest" field. A missing key throws
     * JSONException, which run logs.
     */
    private String getLatestVersion()
            throws IOException, JSONException {
        String versionUrl = AppContext.getInstance().getSharedStore().getStaticUpgradeVersionsFile();
        String content = IOUtils.toString(new URL(versionUrl), "UTF-8");
        JSONObject jsonObject = new JSONObject(content);
        return jsonObject.getString("latest");
    }

    private void downloadAndInstallWithRoot(String apk, String url, IAppContext appContext) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            // The file goes in the app's files directory under the APK name, opened
            // world-readable, whereas the device-owner path below uses private mode.
            out = context.openFileOutput(apk, Context.MODE_WORLD_READABLE);
            in = new URL(url).openConnection().getInputStream();
            IOUtils.copy(in, out);
            // Closed before install so all bytes are written; a close failure lands in the catch
            // and skips the install, and the finally close then has no effect.
            out.close();
        } catch (Exception e) {
            appContext.getLogger().warn(this, "failed to download " + url, e);
            return;
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
        // Reached only after a successful download, since the catch returns early; the path
        // matches where openFileOutput wrote.
        AndroidUtil.installApk(new File(context.getFilesDir(), apk), context);
    }

    private void downloadAndInstallAsDeviceOwner(String apk, String url, IAppContext appContext) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            out = context.openFileOutput(apk, Context.MODE_PRIVATE);
            in = new URL(url).openConnection().getInputStream();
            IOUtils.copy(in, out);
            out.close();
        } catch (Exception e) {
            appContext.getLogger().warn(this, "failed to download " + url, e);
            return;
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
        AndroidUtil.installApkAsDeviceOwner(new File(context.getFilesDir(), apk), context);
    }

    private static class VersionComparator
            implements Comparator<String> {

        @Override
        public int compare(String version1, String version2) {
            String[] v1 = version1.replace("-SNAPSHOT", "-0").split("[\\.\\-]+");
            String[] v2 = version2.replace("-SNAPSHOT", "-0").split("[\\.\\-]+");
            int commonLength = Math.min(v1.length, v2.length);
            for (int i = 0; i < commonLength; i++) {
                int result = Integer.valueOf(v1[i]) - Integer.valueOf(v2[i]);
                if (result != 0) {
                    return result;
                }
            }
            return v1.length - v2.length;
        }

    }

}
