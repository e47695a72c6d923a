/*
 * Gives typed access to the player's settings. Each getter pairs one preference key constant with
 * a default, and sometimes a unit conversion, and reads it through the single envConf field; each
 * setter writes straight to the preferences store that envConf exposes. A few getters do more than
 * a lookup: the console port is parsed and range-checked, the restart schedule is read as a string
 * set, an event transition is assembled from three composed keys, the screen colour maps -1 to
 * null, and the upgrade URLs are normalised. The only instance state is envConf, so the methods
 * can be called in any order and none depends on another having run first.
 */
package com.evbetia.player.app.store;

import com.evbetia.player.app.conf.IEnvConf;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.util.DailyInterval;
import com.evbetia.player.util.StringDateUtil;

import java.util.Calendar;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Typed settings of the player. Values are read through the environment configuration
 * (configuration, then preferences, then bundled defaults), so each getter's default applies only
 * when none of them holds the key. Setters write to the preferences, which every process of the
 * app shares. The keys are the preference keys of the settings screen (res/xml/settings.xml).
 */
public class SharedStore {

    /**
     * Value of the video mode lists that lets the app choose.
     */
    public static final String AUTO = "AUTO";

    /**
     * A port number rather than a key: getManageConsolePort returns it whenever the stored text
     * does not parse as an integer or falls outside 1024..49151.
     */
    public static final int PREF_MANAGE_CONSOLE_DEFPORT = 8081;

    // screen and start
    public static final String PREF_SCREEN_KEY = "screenKey";
    /**
     * The stored key is "startAtBoot", not the constant's name; the settings screen and any other
     * reader must use this value.
     */
    public static final String PREF_AUTO_START = "startAtBoot";
    public static final String PREF_DISMISS_START_SCREEN = "dismissStartScreen";
    public static final String PREF_CONTENT_PARAMS_NAME = "contentParamsName";
    public static final String PREF_CONTENT_PARAMS_KEY = "contentParamsKey";
    public static final String PREF_CONTENT_PARAMS_VISIBLE = "contentParamsVisible";
    public static final String PREF_LOCAL_CONFIG_PATH = "localConfigPath";
    // debug and notices
    public static final String PREF_DEBUG = "debug";
    public static final String PREF_NOTIFY_ON = "notifyOn";
    public static final String PREF_FORCE_NOTIFICATIONS = "forceNotifications";
    public static final String PREF_RUNTIME_DEBUG = "runtimeDebug";
    public static final String PREF_WEBVIEW_DEBUG = "webViewDebug";
    // logging
    public static final String PREF_LOG_DEBUG = "logDebug";
    /**
     * Holds megabytes; getLogTotalSize multiplies by 1024 twice, so a stored 4 becomes 4194304
     * bytes.
     */
    public static final String PREF_LOG_TOTAL_SIZE = "logTotalSize";
    public static final String PREF_LOG_FILES_COUNT = "logFilesCount";
    public static final String PREF_RECORD_LOGS = "recordLogsEnabled";
    // keep alive and restart
    public static final String PREF_KEEP_SCREEN_ON = "keepScreenOn";
    public static final String PREF_RESTART_KEEP_ALIVE = "restartKeepAlive";
    public static final String PREF_RESTART_SCHEDULE_ENABLED = "restartScheduleEnabled";
    /**
     * Stored as a set of "HH:MM" strings and read straight from the preferences by
     * getNextRestartScheduleTime, not through the typed helpers, so the configuration layer never
     * supplies it.
     */
    public static final String PREF_RESTART_SCHEDULE = "restartSchedule";
    public static final String PREF_RESTART_SCHEDULE_ON_ITEM = "restartScheduleOnItem";
    /**
     * Seconds; getScheduleRestartForceDelay converts to ms, so a stored 120 becomes 120000.
     */
    public static final String PREF_RESTART_SCHEDULE_FORCE_DELAY = "restartScheduleForceDelay";
    public static final String PREF_START_ON_INACTIVITY = "startOnInactivity";
    /**
     * Seconds, converted to ms by getStartOnInactivityInterval in the same way.
     */
    public static final String PREF_START_ON_INACTIVITY_INTERVAL = "startOnInactivityInterval";
    // manage console
    public static final String PREF_MANAGE_CONSOLE_ENABLE = "manageConsoleEnable";
    public static final String PREF_MANAGE_CONSOLE_USER = "manageConsoleUser";
    public static final String PREF_MANAGE_CONSOLE_PASSWORD = "manageConsolePassword";
    /**
     * Held as text, not as a number, which is why getManageConsolePort parses and validates it
     * itself.
     */
    public static final String PREF_MANAGE_CONSOLE_PORT = "manageConsolePort";
    // web server (keys written by the settings screen's listeners)
    public static final String PREF_WEB_SERVER_ENABLED = "webServerDefaultEnabled";
    /**
     * Read as an integer through getInt, unlike the console port, which is stored as text.
     */
    public static final String PREF_WEB_SERVER_PORT = "webServerDefaultPort";
    public static final String PREF_WEB_SERVER_COUNTER = "webServerDefaultCounter";
    public static final String PREF_WEB_SERVER_COUNTER_GO_PARAM = "webServerCounterGoParam";
    public static final String PREF_WEB_SERVER_COUNTER_STOP_PARAM = "webServerCounterStopParam";
    public static final String PREF_WEB_SERVER_COUNTER_PARAM = "webServerCounterParam";
    public static final String PREF_WEB_SERVER_USE_LOCAL_PROPERTIES = "webServerUseLocalPropertiesDefaultEnabled";
    // thermometer and events
    public static final String PREF_THERMOMETER_ENABLED = "thermometerEventsIntegrationDefaultEnabled";
    public static final String PREF_THERMOMETER_PREFIX = "thermometerEventsPrefix";
    public static final String PREF_THERMOMETER_FEVER_THRESHOLD = "feverThermometerThreshold";
    public static final String PREF_THERMOMETER_READING_THRESHOLD = "readingThermometerThreshold";
    public static final String PREF_THERMOMETER_PAUSE = "thermometerEventsPause";
    public static final String PREF_USE_REMOTE_EVENTS = "useRemoteEventsIntegration";
    public static final String PREF_IOT_REMOTE_EVENT_PREFIX = "iotRemoteEventPrefix";
    public static final String PREF_USE_RFID_READER = "useRfIdReader";
    public static final String PREF_USE_CUSTOM_EXTERNAL_EVENTS = "useCustomExternalEventsTransmitter";
    /**
     * Prefix of composed keys: for an event named "door" the three keys are
     * eventTransition.door.type, eventTransition.door.duration and
     * eventTransition.door.skipVideoReady.
     */
    public static final String PREF_EVENT_TRANSITION_PREFIX = "eventTransition.";
    // webview and browser
    public static final String PREF_WEBVIEW_TRUST_ALL_SSL = "webviewTrustAllSSL";
    public static final String PREF_WEBVIEW_CUSTOM_USER_AGENT = "webviewCustomUserAgent";
    public static final String PREF_DISABLE_WEB_PAGE_EVENTS = "disableWebPageEvents";
    public static final String PREF_DISABLE_WEBVIEW_OVERLAY = "disableWebViewOverlay";
    public static final String PREF_USE_BASIC_AUTH = "useBasicAuth";
    public static final String PREF_BASIC_AUTH_LOGIN = "basicAuthLogin";
    public static final String PREF_BASIC_AUTH_PASSWORD = "basicAuthPassword";
    // network and sync
    public static final String PREF_SSL_ENABLED = "sslEnabled";
    public static final String PREF_WORKING_OFFLINE = "workingOffline";
    public static final String PREF_EMBED_MODE_ON = "embedModeOn";
    public static final String PREF_EMBED_MODE_ENABLED = "embedModeEnabled";
    /**
     * Minutes as a float, so a fraction such as 0.5 (thirty seconds) is kept.
     */
    public static final String PREF_SYNC_FREQUENCY = "syncFrequency";
    /**
     * Seconds; getQueueSyncFrequencyMs multiplies by 1000.
     */
    public static final String PREF_QUEUE_SYNC_FREQUENCY = "queueSyncFrequency";
    public static final String PREF_SCREEN_SYNC_RANDOM_START = "screenSyncRandomStart";
    public static final String PREF_CONNECTIVITY_TIMESPAN = "connectivityTimespan";
    public static final String PREF_START_FROM_CACHE = "startFromCache";
    public static final String PREF_RETRY_FAILED_DOWNLOADS = "retryFailedDownloads";
    public static final String PREF_TOTAL_CLICKS_UPDATE_INTERVAL = "totalClicksUpdateInterval";
    // clock
    public static final String PREF_CLOCK_SYNC_MODE = "clockSyncMode";
    public static final String PREF_CLOCK_SERVER = "clockServer";
    public static final String PREF_CLOCK_REFRESH_INTERVAL = "clockRefreshInterval";
    public static final String PREF_CLOCK_SYNC_TRACE = "clockSyncTrace";
    public static final String PREF_CLOCK_SYNC_SPREAD_LOAD = "clockSyncSpreadLoad";
    public static final String PREF_CLOCK_SYNC_WAIT = "clockSyncWait";
    /**
     * Milliseconds since the epoch; the default 0 is the epoch itself.
     */
    public static final String PREF_CLOCK_REF_TIME = "clockRefTime";
    public static final String PREF_CLOCK_VIDEO_DELAY = "clockVideoDelay";
    public static final String PREF_CLOCK_VIDEO_DELAY_ADAPTIVE = "clockVideoDelayAdaptive";
    // cache
    public static final String PREF_CACHE_LOCATION = "cacheLocation";
    public static final String PREF_AUTO_CLEAN_CACHE = "autoCleanCache";
    public static final String PREF_MAX_FILE_AGE = "maxFileAge";
    public static final String PREF_MIN_FREE_CACHE = "minFreeCache";
    public static final String PREF_MAX_FREE_CACHE = "maxFreeCache";
    public static final String PREF_DISABLE_SIGNATURE_VERIFICATION = "disableSignatureVerification";
    // playback
    public static final String PREF_RESUME_PLAYLIST = "resumePlaylist";
    public static final String PREF_RESUME_SLIDESHOW = "resumeSlideshow";
    public static final String PREF_START_ON_SLIDE_READY = "startOnSlideReady";
    public static final String PREF_SKIP_INCOMPLETE_SLIDES = "skipIncompleteSlides";
    public static final String PREF_SKIP_INCOMPLETE_SLIDES_NOTIFY = "skipIncompleteSlidesNotify";
    public static final String PREF_SKIP_SLIDESHOW_INCOMPLETE_SLIDES = "skipSlideshowIncompleteSlides";
    public static final String PREF_SLIDESHOW_TRANSITION = "slideshowTransitionEnabled";
    public static final String PREF_ROLLING_TEXT_ACCELERATED = "rollingTextAccelerated";
    public static final String PREF_CONTENT_RESOLUTION_LIMIT = "contentResolutionLimitEnabled";
    public static final String PREF_CONTENT_RESOLUTION_LIMIT_FORCE = "contentResolutionLimitForce";
    public static final String PREF_SCREEN_COLOR = "screenColor";
    public static final String PREF_FULL_SCREEN = "fullScreen";
    public static final String PREF_ORIENTATION = "orientation";
    public static final String PREF_VIDEO_TRANSITIONS_MODE = "videoTransitionsMode";
    public static final String PREF_VIDEO_LOOP_MODE = "videoLoopMode";
    public static final String PREF_VIDEO_TRANSITION_COMP_DELAY = "videoTransitionCompDelay";
    public static final String PREF_VIDEO_TRANSITION_COMP_COUNT = "videoTransitionCompCount";
    public static final String PREF_VIDEO_TRANSITION_COMP_AUTO = "videoTransitionCompAuto";
    public static final String PREF_VIDEO_TRANSITION_DURATION = "videoTransitionDuration";
    public static final String PREF_VIDEO_TRANSITION_WAIT_INIT = "videoTransitionWaitInit";
    // touch
    public static final String PREF_STOP_ON_TOUCH = "stopOnTouch";
    public static final String PREF_NAVIGATE_ON_TOUCH = "navigateOnTouch";
    public static final String PREF_LAUNCH_ON_TOUCH = "launchOnTouch";
    public static final String PREF_LAUNCH_ON_TOUCH_APP = "launchOnTouchApp";
    public static final String PREF_LAUNCH_ON_TOUCH_EXTRA = "launchOnTouchAppExtra";
    public static final String PREF_LAUNCH_ON_SWIPE = "launchOnSwipe";
    public static final String PREF_LAUNCH_ON_SWIPE_APP = "launchOnSwipeApp";
    public static final String PREF_LAUNCH_ON_SWIPE_EXTRA = "launchOnSwipeAppExtra";
    // external devices
    public static final String PREF_USE_EXTERNAL_CAMERA = "useExternalCamera";
    public static final String PREF_CAMERA_VENDOR = "cameraVendor";
    public static final String PREF_EXTERNAL_CAMERA_IP = "externalCameraIP";
    public static final String PREF_CONTROL_TV = "controlTv";
    public static final String PREF_CONTROL_TV_VENDOR = "controlTvVendor";
    public static final String PREF_CONTROL_TV_IP = "controlTvIp";
    public static final String PREF_CONTROL_TV_VOLUME = "controlTvVolumeLevel";
    public static final String PREF_CONTROL_TV_ENSURE_HDMI1 = "controlTvEnsureHdmi1";
    public static final String PREF_CONTROL_TV_CHECK_FREQUENCY = "controlTvCheckFrequency";
    public static final String PREF_USE_PRICER = "usePricerIntegration";
    public static final String PREF_PRICER_HOST = "pricerIntegrationHost";
    // upgrade
    public static final String PREF_UPGRADE_VERSION = "upgradeVersion";
    /**
     * Dotted keys, unlike the camel-case ones above; the server value is normalised to end with
     * '/' when it is read.
     */
    public static final String PREF_STATIC_UPGRADE_SERVER = "static.upgrade.server";
    public static final String PREF_STATIC_UPGRADE_VERSIONS_FILE = "static.upgrade.versions";
    // other
    public static final String PREF_CUSTOM_EXTRA_INFO = "customExtraInfo";

    /**
     * The only instance state: every read goes through its typed getters, and every write through
     * the property store returned by its getPreferences.
     */
    private final IEnvConf envConf;

    /**
     * Stored as given, with no null check, so a null argument only fails, with a
     * NullPointerException, at the first getter or setter call.
     */
    public SharedStore(IEnvConf envConf) {
        this.envConf = envConf;
    }

    /**
     * Returns the same instance the getters read, so lookups made on it see the same sources and
     * the same order.
     */
    public IEnvConf getEnvConf() {
        return envConf;
    }

    // ACCESS -------------------------------

    private String getString(String key, String defaultValue) {
        // These thin delegates route every typed read through envConf, so a getter's default is
        // used only when envConf finds no value.
        return envConf.getString(key, defaultValue);
    }

    private boolean getBool(String key, boolean defaultValue) {
        return envConf.getBool(key, defaultValue);
    }

    private long getLong(String key, long defaultValue) {
        return envConf.getLong(key, defaultValue);
    }

    private int getInt(String key, int defaultValue) {
        // Reads a long and narrows it: the int default is boxed to Long so the Long overload is
        // chosen, and intValue keeps the low 32 bits, so a stored 4294967297 comes back as 1.
        return envConf.getLong(key, (long) defaultValue).intValue();
    }

    private float getFloat(String key, float defaultValue) {
        return envConf.getFloat(key, defaultValue);
    }

    /**
     * Writes go to this store, not to envConf as a whole, so a setter changes only the preference
     * layer.
     */
    private IPropertyStore preferences() {
        return envConf.getPreferences();
    }

    // SCREEN AND START ---------------------

    public String getScreenKey() {
        // Empty string rather than null when no screen is set, so a caller can test isEmpty
        // without a null check.
        return getString(PREF_SCREEN_KEY, "");
    }

    public void setScreenKey(String key) {
        // Written to the preferences only; given the lookup order, getScreenKey returns this value
        // only when the configuration does not also hold the key.
        preferences().putString(PREF_SCREEN_KEY, key);
    }

    public boolean isAutoStart() {
        return getBool(PREF_AUTO_START, false);
    }

    public void setAutoStart(boolean autoStart) {
        preferences().putBoolean(PREF_AUTO_START, autoStart);
    }

    public boolean isDismissStartScreen() {
        return getBool(PREF_DISMISS_START_SCREEN, false);
    }

    /**
     * Name of the content parameters (screen properties) set; blank means none.
     */
    public String getContentParamsName() {
        // The default is null, unlike getScreenKey's empty string, so callers must handle both
        // null and blank.
        return getString(PREF_CONTENT_PARAMS_NAME, null);
    }

    public void setContentParamsName(String name) {
        preferences().putString(PREF_CONTENT_PARAMS_NAME, name);
    }

    public String getContentParamsKey() {
        // Also defaults to null, so an unset key and an unset name read the same way.
        return getString(PREF_CONTENT_PARAMS_KEY, null);
    }

    public void setContentParamsKey(String key) {
        preferences().putString(PREF_CONTENT_PARAMS_KEY, key);
    }

    /**
     * Whether the entry screen shows the content parameters key box (when a name is set).
     */
    public boolean isContentParamsVisible() {
        // Defaults to true, so the key box shows unless the setting is turned off.
        return getBool(PREF_CONTENT_PARAMS_VISIBLE, true);
    }

    /**
     * Folder of the local configuration file, relative to the external storage root.
     */
    public String getLocalConfigPath() {
        // The default starts and ends with '/', the form expected when it is joined to the storage
        // root.
        return getString(PREF_LOCAL_CONFIG_PATH, "/evbetia/cfg/");
    }

    // DEBUG AND NOTICES --------------------

    /**
     * By default on in a debug environment.
     */
    public boolean isDebug() {
        // The fallback comes from envConf.isDebug(), so with no stored value the flag follows the
        // environment.
        return getBool(PREF_DEBUG, envConf.isDebug());
    }

    /**
     * On-screen notices of errors and skipped content.
     */
    public boolean isNotifyOn() {
        // The forced flag wins: notifyOn false with forceNotifications true gives false || true,
        // which is true, so clearing notifyOn does not silence notices while force is set.
        return getBool(PREF_NOTIFY_ON, false) || isForceNotifications();
    }

    public boolean isForceNotifications() {
        return getBool(PREF_FORCE_NOTIFICATIONS, false);
    }

    public void setForceNotifications(boolean force) {
        preferences().putBoolean(PREF_FORCE_NOTIFICATIONS, force);
    }

    public boolean isRuntimeDebugEnabled() {
        return getBool(PREF_RUNTIME_DEBUG, false);
    }

    public boolean isWebViewDebugEnabled() {
        return getBool(PREF_WEBVIEW_DEBUG, false);
    }

    // LOGGING ------------------------------

    public boolean isLogDebug() {
        // Falls back to isDebug, which in turn falls back to the environment, so with neither key
        // set, debug logging follows envConf.isDebug().
        return getBool(PREF_LOG_DEBUG, isDebug());
    }

    /**
     * Total size of the log files in bytes; the setting is in MB (default 10).
     */
    public long getLogTotalSize() {
        // The arithmetic is done in long: the default 10 gives 10485760 bytes, and a stored 0
        // gives 0 bytes.
        return getLong(PREF_LOG_TOTAL_SIZE, 10L) * 1024L * 1024L;
    }

    /**
     * At least 1 (the total size is divided by it).
     */
    public int getLogFilesCount() {
        // Math.max turns a stored 0 or a negative value into 1; the default 5 is returned as it
        // is.
        return Math.max(1, getInt(PREF_LOG_FILES_COUNT, 5));
    }

    public boolean isLogRecorderEnabled() {
        return getBool(PREF_RECORD_LOGS, false);
    }

    public void setLogRecorderEnabled(boolean enabled) {
        preferences().putBoolean(PREF_RECORD_LOGS, enabled);
    }

    // KEEP ALIVE AND RESTART ---------------

    public boolean keepScreenOn() {
        // A boolean getter without the "is" prefix; the default is false.
        return getBool(PREF_KEEP_SCREEN_ON, false);
    }

    public boolean isRestartKeepAlive() {
        return getBool(PREF_RESTART_KEEP_ALIVE, false);
    }

    public void setRestartKeepAlive(boolean enabled) {
        preferences().putBoolean(PREF_RESTART_KEEP_ALIVE, enabled);
    }

    public boolean isRestartScheduleEnabled() {
        return getBool(PREF_RESTART_SCHEDULE_ENABLED, false);
    }

    /**
     * Restart at the next item change after the scheduled time, rather than at the time itself.
     */
    public boolean isScheduleRestartOnItem() {
        return getBool(PREF_RESTART_SCHEDULE_ON_ITEM, false);
    }

    /**
     * Longest wait for an item change after the scheduled time, in ms; the setting is in seconds
     * (default 300).
     */
    public long getScheduleRestartForceDelay() {
        // The default 300 seconds becomes 300000 ms; a stored 0 gives 0.
        return getLong(PREF_RESTART_SCHEDULE_FORCE_DELAY, 300L) * 1000L;
    }

    /**
     * The next time of the restart schedule (a set of "HH:MM" values, default "00:30").
     */
    public Calendar getNextRestartScheduleTime() {
        // Read from the preferences directly, bypassing the configuration layer and the bundled
        // defaults; a missing set and an empty set both fall back to the single time 00:30.
        Set<String> schedule = preferences().getStringSet(PREF_RESTART_SCHEDULE, null);
        if (schedule == null || schedule.isEmpty()) {
            schedule = Collections.singleton("00:30");
        }
        // The reference time is the moment of the call, from Calendar.getInstance(), so repeated
        // calls can return different times.
        return StringDateUtil.getNextScheduleHourTime(schedule, Calendar.getInstance());
    }

    public boolean isStartOnInactivity() {
        return getBool(PREF_START_ON_INACTIVITY, false);
    }

    /**
     * In ms; the setting is in seconds (default 300).
     */
    public long getStartOnInactivityInterval() {
        // The default 300 seconds becomes 300000 ms.
        return getLong(PREF_START_ON_INACTIVITY_INTERVAL, 300L) * 1000L;
    }

    // MANAGE CONSOLE -----------------------

    public boolean isManageConsoleEnabled() {
        return getBool(PREF_MANAGE_CONSOLE_ENABLE, false);
    }

    public void setManageConsoleEnabled(boolean enabled) {
        preferences().putBoolean(PREF_MANAGE_CONSOLE_ENABLE, enabled);
    }

    public String getManageConsoleUser() {
        // Empty string when unset, so a caller never gets null here.
        return getString(PREF_MANAGE_CONSOLE_USER, "");
    }

    public String getManageConsolePassword() {
        return getString(PREF_MANAGE_CONSOLE_PASSWORD, "");
    }

    /**
     * Stored as text; anything outside 1024..49151 gives the default port.
     */
    public int getManageConsolePort() {
        try {
            // trim lets " 8090 " parse; an empty or non-numeric value throws
            // NumberFormatException, which is caught below. Examples: "8090" gives 8090, "80"
            // gives 8081, "abc" gives 8081.
            int port = Integer.parseInt(getString(PREF_MANAGE_CONSOLE_PORT, "").trim());
            // Both bounds are inclusive, so 1024 and 49151 are both accepted.
            if (port >= 1024 && port <= 49151) {
                return port;
            }
        } catch (NumberFormatException e) {
            // default below
        }
        return PREF_MANAGE_CONSOLE_DEFPORT;
    }

    // WEB SERVER ---------------------------

    public boolean getPrefWebServerEnabled() {
        return getBool(PREF_WEB_SERVER_ENABLED, false);
    }

    public int getPrefWebServerPort() {
        // Default 8080, one below the console's default 8081.
        return getInt(PREF_WEB_SERVER_PORT, 8080);
    }

    /**
     * Counter limit of the web server's simple counter.
     */
    public int getPrefWebServerCounter() {
        // 0 when unset.
        return getInt(PREF_WEB_SERVER_COUNTER, 0);
    }

    public String getPrefWebServerCounterGoParam() {
        // The go, stop and counter parameter names default to "go", "stop" and "counter".
        return getString(PREF_WEB_SERVER_COUNTER_GO_PARAM, "go");
    }

    public String getPrefWebServerCounterStopParam() {
        return getString(PREF_WEB_SERVER_COUNTER_STOP_PARAM, "stop");
    }

    public String getPrefWebServerCounterParam() {
        return getString(PREF_WEB_SERVER_COUNTER_PARAM, "counter");
    }

    public boolean getPrefWebServerUseLocalPropertiesDefaultEnabled() {
        return getBool(PREF_WEB_SERVER_USE_LOCAL_PROPERTIES, false);
    }

    // THERMOMETER AND EVENTS ---------------

    public boolean getPrefThermometerEventsEnabled() {
        return getBool(PREF_THERMOMETER_ENABLED, false);
    }

    /**
     * Start of the keyboard input that carries a thermometer reading.
     */
    public String getPrefThermometerEventsPrefix() {
        // Default "T"; compared as text against the start of the input.
        return getString(PREF_THERMOMETER_PREFIX, "T");
    }

    public float getPrefThermometerEventsFeverThreshold() {
        // Floats, so decimal settings such as 37.8 are kept; the defaults are 37.5 for fever and
        // 34.0 for a reading.
        return getFloat(PREF_THERMOMETER_FEVER_THRESHOLD, 37.5f);
    }

    public float getPrefThermometerEventsReadingThreshold() {
        return getFloat(PREF_THERMOMETER_READING_THRESHOLD, 34.0f);
    }

    /**
     * Pause after a reading, in seconds.
     */
    public int getPrefThermometerEventsPause() {
        // Seconds, returned without conversion, unlike the delay getters that multiply by 1000.
        return getInt(PREF_THERMOMETER_PAUSE, 5);
    }

    public boolean isPrefUseRemoteEventsIntegration() {
        return getBool(PREF_USE_REMOTE_EVENTS, false);
    }

    /**
     * Start of the keyboard input sent as a remote event; a value containing "ALL" sends any
     * input.
     */
    public String getPrefIotRemoteEventPrefix() {
        return getString(PREF_IOT_REMOTE_EVENT_PREFIX, "ALL");
    }

    public boolean isUseRfIdReader() {
        return getBool(PREF_USE_RFID_READER, false);
    }

    public boolean isUseCustomExternalEventsTransmitter() {
        return getBool(PREF_USE_CUSTOM_EXTERNAL_EVENTS, false);
    }

    /**
     * The transition of an event-triggered item, from "eventTransition.&lt;event&gt;.type"
     * (COVER/COMPLEX), ".duration" (ms) and ".skipVideoReady"; null when none is set.
     */
    public TransitionConf getEventTransitionConf(String eventType) {
        // Builds the prefix with a trailing dot: the event type "door" gives
        // "eventTransition.door.".
        String prefix = PREF_EVENT_TRANSITION_PREFIX + eventType + ".";
        String type = getString(prefix + "type", null);
        // The Long and Boolean overloads take null defaults, so an absent key comes back as null
        // and can be told apart from a stored 0 or false.
        Long duration = envConf.getLong(prefix + "duration", null);
        Boolean skipVideoReady = envConf.getBool(prefix + "skipVideoReady", null);
        // Returns null only when all three keys are absent; if any one is set, a TransitionConf is
        // built with null for the other two.
        if (type == null && duration == null && skipVideoReady == null) {
            return null;
        }
        // duration and skipVideoReady are passed even when null, so the builder receives null for
        // the parts that are unset.
        TransitionConf.Builder builder = TransitionConf.builder().setDuration(duration).setIsSkipVideoReady(skipVideoReady);
        if (type != null) {
            // Trimmed and upper-cased, so " cover " matches COVER; a name that is not a
            // TransitionType makes valueOf throw IllegalArgumentException, which this method does
            // not catch.
            builder.setTransitionType(TransitionType.valueOf(type.trim().toUpperCase()));
        }
        return builder.build();
    }

    // WEBVIEW AND BROWSER ------------------

    public boolean getPrefWebViewTrustAllSSL() {
        return getBool(PREF_WEBVIEW_TRUST_ALL_SSL, false);
    }

    /**
     * Blank means the webview's own user agent.
     */
    public String getPrefWebViewCustomUserAgent() {
        // null when unset.
        return getString(PREF_WEBVIEW_CUSTOM_USER_AGENT, null);
    }

    public boolean isDisableWebPageEvents() {
        return getBool(PREF_DISABLE_WEB_PAGE_EVENTS, false);
    }

    public boolean isDisableWebViewOverlay() {
        return getBool(PREF_DISABLE_WEBVIEW_OVERLAY, false);
    }

    public boolean isUseBasicAuth() {
        return getBool(PREF_USE_BASIC_AUTH, false);
    }

    public String getBasicAuthLogin() {
        // The login and password default to empty strings, not null.
        return getString(PREF_BASIC_AUTH_LOGIN, "");
    }

    public String getBasicAuthPassword() {
        return getString(PREF_BASIC_AUTH_PASSWORD, "");
    }

    // NETWORK AND SYNC ---------------------

    /**
     * Forces https for the backend URLs.
     */
    public boolean isSslEnabled() {
        return getBool(PREF_SSL_ENABLED, false);
    }

    public boolean isWorkingOffline() {
        return getBool(PREF_WORKING_OFFLINE, false);
    }

    /**
     * Embed mode: play the content imported from the import directory.
     */
    public boolean isEmbedModeOn() {
        return getBool(PREF_EMBED_MODE_ON, false);
    }

    /**
     * Whether this build offers embed mode (its settings group).
     */
    public boolean isEmbedModeEnabled() {
        // Defaults to true, unlike isEmbedModeOn, which defaults to false.
        return getBool(PREF_EMBED_MODE_ENABLED, true);
    }

    /**
     * Screen update interval in minutes (default 5).
     */
    public float getScreenSyncFrequency() {
        // Float minutes: the default 5 means five minutes, and 0.5 means thirty seconds.
        return getFloat(PREF_SYNC_FREQUENCY, 5f);
    }

    /**
     * In ms; the setting is in seconds (default 30).
     */
    public long getQueueSyncFrequencyMs() {
        // The default 30 seconds becomes 30000 ms.
        return getLong(PREF_QUEUE_SYNC_FREQUENCY, 30L) * 1000L;
    }

    public boolean isScreenSyncRandomStart() {
        return getBool(PREF_SCREEN_SYNC_RANDOM_START, false);
    }

    /**
     * The daily window ("HH:MM-HH:MM") in which the player goes online; unset means always.
     */
    public DailyInterval getConnectivityTimespan() {
        DailyInterval interval = new DailyInterval();
        // init receives null when the key is unset; a new DailyInterval is built on each call, so
        // callers never share one instance.
        interval.init(getString(PREF_CONNECTIVITY_TIMESPAN, null));
        return interval;
    }

    public boolean isStartFromCache() {
        return getBool(PREF_START_FROM_CACHE, false);
    }

    public boolean isRetryFailedDownloads() {
        // Defaults to true.
        return getBool(PREF_RETRY_FAILED_DOWNLOADS, true);
    }

    /**
     * Update interval of the clicks totals in ms (default 60000).
     */
    public int getTotalClicksUpdateInterval() {
        // Already in ms, so no conversion is applied, unlike the settings stored in seconds.
        return getInt(PREF_TOTAL_CLICKS_UPDATE_INTERVAL, 60000);
    }

    // CLOCK --------------------------------

    public boolean isClockSyncMode() {
        return getBool(PREF_CLOCK_SYNC_MODE, false);
    }

    /**
     * NTP server as host[:port].
     */
    public String getClockServer() {
        // The default is the public NTP pool host with no port part.
        return getString(PREF_CLOCK_SERVER, "pool.ntp.org");
    }

    /**
     * In ms (default 60000).
     */
    public int getClockRefreshInterval() {
        // Already in ms; the default is 60000.
        return getInt(PREF_CLOCK_REFRESH_INTERVAL, 60000);
    }

    public boolean isClockSyncTrace() {
        return getBool(PREF_CLOCK_SYNC_TRACE, false);
    }

    public boolean isClockSyncSpreadLoad() {
        // Defaults to true, as does isClockSyncWait.
        return getBool(PREF_CLOCK_SYNC_SPREAD_LOAD, true);
    }

    /**
     * Wait for the clock before the first screen load.
     */
    public boolean isClockSyncWait() {
        return getBool(PREF_CLOCK_SYNC_WAIT, true);
    }

    /**
     * Reference time (ms since the epoch) from which synchronised playlists are counted.
     */
    public long getClockRefTime() {
        // The default 0 counts from the epoch itself.
        return getLong(PREF_CLOCK_REF_TIME, 0L);
    }

    /**
     * In ms.
     */
    public long getClockVideoDelay() {
        // 0 when unset.
        return getLong(PREF_CLOCK_VIDEO_DELAY, 0L);
    }

    public boolean isClockVideoDelayAdaptive() {
        return getBool(PREF_CLOCK_VIDEO_DELAY_ADAPTIVE, false);
    }

    // CACHE --------------------------------

    /**
     * "_external_", "_internal_" or a path.
     */
    public String getCacheLocation() {
        // The default "_external_" is one of the two reserved values; any other text is taken as a
        // path.
        return getString(PREF_CACHE_LOCATION, "_external_");
    }

    public boolean isAutoCleanCache() {
        return getBool(PREF_AUTO_CLEAN_CACHE, true);
    }

    /**
     * In days.
     */
    public long getMaxFileAge() {
        // Days, returned without conversion; the default is 30.
        return getLong(PREF_MAX_FILE_AGE, 30L);
    }

    /**
     * Free space in MB below which the cache is cleaned.
     */
    public long getMinFreeCache() {
        // Megabytes, returned without conversion; the default 200 pairs with getMaxFreeCache's
        // default of 500.
        return getLong(PREF_MIN_FREE_CACHE, 200L);
    }

    /**
     * Free space in MB up to which a cleaning deletes files.
     */
    public long getMaxFreeCache() {
        return getLong(PREF_MAX_FREE_CACHE, 500L);
    }

    public boolean isDisableSignatureVerification() {
        return getBool(PREF_DISABLE_SIGNATURE_VERIFICATION, false);
    }

    // PLAYBACK -----------------------------

    public boolean isResumePlaylist() {
        return getBool(PREF_RESUME_PLAYLIST, false);
    }

    public boolean isResumeSlideshow() {
        return getBool(PREF_RESUME_SLIDESHOW, false);
    }

    public boolean isStartOnSlideReady() {
        return getBool(PREF_START_ON_SLIDE_READY, false);
    }

    public boolean isSkipIncompleteSlides() {
        // Defaults to true, as do the slideshow skip, slideshow transition and rolling text flags
        // below.
        return getBool(PREF_SKIP_INCOMPLETE_SLIDES, true);
    }

    public boolean isSkipIncompleteSlidesNofity() {
        return getBool(PREF_SKIP_INCOMPLETE_SLIDES_NOTIFY, false);
    }

    public boolean isSkipSlideshowIncompleteSlides() {
        return getBool(PREF_SKIP_SLIDESHOW_INCOMPLETE_SLIDES, true);
    }

    public boolean isSlideshowTransitionEnabled() {
        return getBool(PREF_SLIDESHOW_TRANSITION, true);
    }

    public boolean isRollingTextAccelerated() {
        return getBool(PREF_ROLLING_TEXT_ACCELERATED, true);
    }

    public boolean isContentResolutionLimitEnabled() {
        return getBool(PREF_CONTENT_RESOLUTION_LIMIT, false);
    }

    public boolean isContentResolutionLimitForce() {
        return getBool(PREF_CONTENT_RESOLUTION_LIMIT_FORCE, false);
    }

    /**
     * Background colour of the screen (ARGB); null when unset (-1).
     */
    public Integer getScreenColor() {
        // The Long overload with a null default, so an absent key yields null here.
        Long color = envConf.getLong(PREF_SCREEN_COLOR, null);
        // intValue keeps the low 32 bits: a stored 4278190080 narrows to -16777216 and is
        // returned, while a stored -1 gives null.
        return color == null || color.intValue() == -1 ? null : color.intValue();
    }

    public boolean isFullScreen() {
        return getBool(PREF_FULL_SCREEN, true);
    }

    /**
     * "Sensor", "Landscape" or "Portrait".
     */
    public String getRequestedOrientation() {
        // Default "Sensor".
        return getString(PREF_ORIENTATION, "Sensor");
    }

    /**
     * A VideoTransitionMode name or {@link #AUTO}.
     */
    public String getVideoTransitionsMode() {
        // Defaults to the AUTO constant above, as getVideoLoopMode does.
        return getString(PREF_VIDEO_TRANSITIONS_MODE, AUTO);
    }

    /**
     * A VideoLoopMode name or {@link #AUTO}.
     */
    public String getVideoLoopMode() {
        return getString(PREF_VIDEO_LOOP_MODE, AUTO);
    }

    /**
     * ms between the video position checks that tell a started video.
     */
    public int videoTransitionCompDelay() {
        // 50 ms when unset.
        return getInt(PREF_VIDEO_TRANSITION_COMP_DELAY, 50);
    }

    /**
     * Position advances that count a video as playing.
     */
    public int videoTransitionCompCount() {
        // 2 when unset.
        return getInt(PREF_VIDEO_TRANSITION_COMP_COUNT, 2);
    }

    public boolean videoTransitionCompAuto() {
        return getBool(PREF_VIDEO_TRANSITION_COMP_AUTO, true);
    }

    /**
     * In ms.
     */
    public long videoTransitionDuration() {
        // Already in ms; the default is 500.
        return getLong(PREF_VIDEO_TRANSITION_DURATION, 500L);
    }

    public boolean isVideoTransitionWaitInit() {
        return getBool(PREF_VIDEO_TRANSITION_WAIT_INIT, true);
    }

    // TOUCH --------------------------------

    public boolean isStopOnTouch() {
        return getBool(PREF_STOP_ON_TOUCH, false);
    }

    public boolean isNavigateOnTouch() {
        return getBool(PREF_NAVIGATE_ON_TOUCH, false);
    }

    public boolean isLaunchOnTouch() {
        return getBool(PREF_LAUNCH_ON_TOUCH, false);
    }

    /**
     * A package name or an http(s) URL.
     */
    public String getLaunchOnTouchAppPackage() {
        // null when unset.
        return getString(PREF_LAUNCH_ON_TOUCH_APP, null);
    }

    /**
     * "k=v;k=v" extras of the launch.
     */
    public String getLaunchOnTouchAppExtra() {
        // Returned as raw text and not parsed here.
        return getString(PREF_LAUNCH_ON_TOUCH_EXTRA, null);
    }

    public boolean isLaunchOnSwipe() {
        return getBool(PREF_LAUNCH_ON_SWIPE, false);
    }

    public String getLaunchOnSwipeAppPackage() {
        // Both swipe values default to null, matching the touch ones.
        return getString(PREF_LAUNCH_ON_SWIPE_APP, null);
    }

    public String getLaunchOnSwipeAppExtra() {
        return getString(PREF_LAUNCH_ON_SWIPE_EXTRA, null);
    }

    // EXTERNAL DEVICES ---------------------

    public boolean isUseExternalCamera() {
        return getBool(PREF_USE_EXTERNAL_CAMERA, false);
    }

    /**
     * "Seemetrix" or "TruMedia".
     */
    public String getCameraVendor() {
        // The default is the first of the two values listed above.
        return getString(PREF_CAMERA_VENDOR, "Seemetrix");
    }

    public String getExternalCameraIP() {
        // An empty string, not null, when unset.
        return getString(PREF_EXTERNAL_CAMERA_IP, "");
    }

    public boolean isControlTv() {
        return getBool(PREF_CONTROL_TV, false);
    }

    /**
     * "Samsung".
     */
    public String getControlTvVendor() {
        return getString(PREF_CONTROL_TV_VENDOR, "Samsung");
    }

    public String getControlTvIp() {
        return getString(PREF_CONTROL_TV_IP, "");
    }

    /**
     * -1 leaves the volume alone.
     */
    public int getControlTvVolumeLevel() {
        // The default -1 is the value that leaves the volume unchanged.
        return getInt(PREF_CONTROL_TV_VOLUME, -1);
    }

    public boolean isControlTvEnsureHdmi1() {
        return getBool(PREF_CONTROL_TV_ENSURE_HDMI1, false);
    }

    /**
     * In seconds, at least 1 (default 60).
     */
    public long getControlTvCheckFrequency() {
        // Math.max turns 0 or a negative value into 1 second; the default 60 is returned as it is.
        return Math.max(1L, getLong(PREF_CONTROL_TV_CHECK_FREQUENCY, 60L));
    }

    public boolean isUsePricerIntegration() {
        return getBool(PREF_USE_PRICER, false);
    }

    public String getPricerInegrationHost() {
        // An empty string when unset.
        return getString(PREF_PRICER_HOST, "");
    }

    // UPGRADE ------------------------------

    /**
     * "off", "latest" or a version.
     */
    public String getUpgradeVersion() {
        // Default "off".
        return getString(PREF_UPGRADE_VERSION, "off");
    }

    /**
     * Base URL of the upgrade packages, ending with '/'.
     */
    public String getStaticUpgradeServer() {
        // Falls back to a built-in server address when the key is unset.
        String url = getString(PREF_STATIC_UPGRADE_SERVER, "http://static.screenhub.example/upgrade/");
        // Appends '/' only when it is missing: ".../upgrade" becomes ".../upgrade/" and a value
        // that already ends with '/' is unchanged, so appending a file name needs no separator of
        // its own.
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * URL of the JSON {"latest": version}; default "versions.json" on the upgrade server.
     */
    public String getStaticUpgradeVersionsFile() {
        // null default, so the blank check below covers unset, empty and whitespace-only values
        // together.
        String url = getString(PREF_STATIC_UPGRADE_VERSIONS_FILE, null);
        // The derived URL reuses the normalised server, so a server set to ".../upgrade" gives
        // ".../upgrade/versions.json".
        return StringUtils.isBlank(url) ? getStaticUpgradeServer() + "versions.json" : url;
    }

    // OTHER --------------------------------

    /**
     * The custom extra info (JSON of ExtraValuePlayerInfoModelList) reported with the player info.
     */
    public String getCustomExtraInfo() {
        // Raw JSON text or null; it is not deserialised here.
        return getString(PREF_CUSTOM_EXTRA_INFO, null);
    }
}
