package com.evbetia.player.platform;

import com.evbetia.player.app.conf.IAppContext;

import java.io.File;
import java.io.IOException;

/**
 * Offline (embed mode) content: a playlist generated from the files of an import directory.
 */
public interface IOfflineSupport {

    /**
     * Imports the files of the import directory into the offline playlist.
     *
     * @return the offline screen key when content was imported, otherwise null
     */
    String loadOfflinePlaylist(IAppContext context) throws IOException;

    String getOfflineScreenKey(IAppContext context);

    /**
     * Settings of the offline import, read from the environment configuration.
     */
    class OfflineSettings {

        public static final String PREF_IMPORT_DIRECTORY = "embedImportDirectory";
        public static final String PREF_IMAGE_PLAY_DURATION = "embedImagePlayDuration";

        /**
         * Default: "import" under the storage directory.
         */
        public static String getImportDirectory(IAppContext context) {
            String dir = context.getEnvConf().getString(PREF_IMPORT_DIRECTORY, null);
            if (dir == null || dir.trim().isEmpty()) {
                dir = new File(context.getStorageDirectory(), "import").getAbsolutePath();
            }
            return dir;
        }

        /**
         * Play duration of an imported image in ms; the setting is in seconds (default 10).
         */
        public static long getImagePlayDuration(IAppContext context) {
            return context.getEnvConf().getLong(PREF_IMAGE_PLAY_DURATION, 10L) * 1000L;
        }
    }
}
