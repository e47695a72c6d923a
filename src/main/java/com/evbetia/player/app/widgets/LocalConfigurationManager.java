package com.evbetia.player.app.widgets;

import android.os.Environment;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.data.models.LocalConfig;
import com.evbetia.player.util.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads the local configuration file, a JSON object with "screenKey", "parametersKey" and
 * "parametersName", from the folder chosen in the settings (localConfigPath, relative to the
 * external storage root).
 */
public class LocalConfigurationManager {

    private static final String LOCAL_CONFIG_FILE_NAME = "config.json";

    /**
     * Returns null when the file is absent or cannot be read.
     */
    public static LocalConfig checkAndGetLocalConfigWithCustomPath() {
        final String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + AppContext.sharedStore().getLocalConfigPath();
        final File file = new File(folder, LOCAL_CONFIG_FILE_NAME);
        if (!file.isFile()) {
            AppContext.logger().debug(LocalConfigurationManager.class, "no local config at " + file);
            return null;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), Strings.UTF8)) {
            final LocalConfig localConfig = Strings.GSON.fromJson(reader, LocalConfig.class);
            AppContext.logger().info(LocalConfigurationManager.class, "local config " + file + ": " + localConfig);
            return localConfig;
        } catch (Exception e) {
            AppContext.logger().error(LocalConfigurationManager.class, "error reading local config " + file, e);
            return null;
        }
    }
}
