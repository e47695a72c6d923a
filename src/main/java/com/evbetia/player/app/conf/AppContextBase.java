/*
 * Acts as the player's central context: it holds configuration, an optional NTP clock, storage and
 * cache locations, and the periodic executors for external integrations, and it builds every
 * backend URL. A subclass prepares it through initConf, initStorage, initInfo and initServices.
 * initConf must run first, because the clock and URL code read sharedStore and appEnvConf.
 * initScreenServices creates the update and report managers once, then starts or stops each
 * integration executor to match the current SharedStore flags, with the update manager creating
 * every executor. The base URLs are cached and recomputed only when the environment profile
 * changes. When SSL is enabled, http is rewritten to https as the URLs are read.
 */
package com.evbetia.player.app.conf;

import com.evbetia.app.player.tv.TvSettings;
import com.evbetia.app.player.tv.TvSettingsSupervisor;
import com.evbetia.player.app.event.camera.HTTPAudienceProvider;
import com.evbetia.player.app.event.camera.seemetrix.SeemetrixAudienceProvider;
import com.evbetia.player.app.event.camera.trumedia.TruMediaAudienceProvider;
import com.evbetia.player.app.event.custom.CustomEventsProvider;
import com.evbetia.player.app.log.FileLogger;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.report.AppReportManager;
import com.evbetia.player.app.report.IReportManager;
import com.evbetia.player.app.service.content.AppContentService;
import com.evbetia.player.app.service.user.AccessService;
import com.evbetia.player.app.service.user.IAccessService;
import com.evbetia.player.app.service.user.UserService;
import com.evbetia.player.app.status.PlayerStatus;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.app.store.pricer.PricerProvider;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.propstore.RemoteEventPropertiesStore;
import com.evbetia.player.model.update.IThreadManager;
import com.evbetia.player.model.update.UpdateThreadManager;
import com.evbetia.player.platform.IOfflineSupport;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.util.NTPClock;
import com.evbetia.player.util.Objects;
import com.evbetia.player.util.Strings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.lang3.StringUtils;

/**
 * The factory methods createThreadManager, createCacheManager, createReportManager and
 * createFileLogger are protected so that a subclass can replace the implementation built here.
 */
public abstract class AppContextBase extends Loggable implements IAppContext {

    public static final String LOGS_DIRECTORY = "log";
    /**
     * This is relative to whichever directory is passed in, giving the log/app subfolder.
     */
    public static final String FILE_LOGGER_DIRECTORY = LOGS_DIRECTORY + "/app";
    public static final String HTTP_PROTOCOL_PREFIX = "http://";
    public static final String HTTPS_PROTOCOL_PREFIX = "https://";

    /**
     * Defaults to the working directory until initStorage replaces it; the cache directory and the
     * unexpected-error log are both resolved under it.
     */
    protected File storageDirectory = new File(".");
    /**
     * Final and created eagerly; initInfo initialises its download and HDMI parts only in the main
     * process.
     */
    protected final PlayerStatus playerStatus = new PlayerStatus();
    protected IEnvConf appEnvConf;
    protected String processLabel = "undefined";
    protected boolean isMainProcess;
    protected SharedStore sharedStore;
    protected UpdateThreadManager updateManager;
    private NTPClock clock;
    /**
     * Mirrors the last sync preference applied; it can be true while clock is null, when the clock
     * server is blank or its URI failed to parse.
     */
    private boolean isClockEnabled = false;
    /**
     * The vendor the running camera executor was built for; initExternalCamera compares it with
     * the stored vendor to decide whether to restart.
     */
    private String currentCameraVendor = null;
    private IPlayerInfo playerInfo;
    /**
     * The profile that serverUrl and appServerUrl were last computed from; serverUrl() compares
     * against it to decide whether to recompute.
     */
    private EnvProfileConf envProfileConf;

    //execution services
    private ScheduledExecutorService cameraExecutorService;
    private ScheduledExecutorService controlTvExecutorService;
    private ScheduledExecutorService customExternalEventTransmitterExecutorService;
    private ScheduledExecutorService pricerExecutorService;
    private ScheduledExecutorService remoteEventsExecutorService;
    private RemoteEventPropertiesStore remoteEventPropertiesStore;

    /**
     * Volatile, so a value set on one thread is visible to readers on other threads.
     */
    private volatile boolean offlineIfCacheAvailable = false;

    /**
     * Cached base URL without the SSL rewrite; it stays null until the first serverUrl() call.
     */
    String serverUrl = null;
    String appServerUrl = null;
    private IPropertyStore runtimeStore;
    private IContentCacheManager cacheManager;
    /**
     * Holds the decoded fetch key after the first getFetchKey call.
     */
    private String fkey;
    /**
     * Built in a field initialiser, so AccessService receives this context before sharedStore,
     * appEnvConf and userService have been assigned.
     */
    private final IAccessService accessService = new AccessService(this);
    protected UserService userService;
    protected AppReportManager reportManager;
    String uaString = null;
    /**
     * Resolved once during construction by reflection; it is null when the offline class cannot be
     * loaded.
     */
    final IOfflineSupport offlineSupport = createOfflineSupport();



    // CONFIG -------------------------------

    protected void initConf(SharedStore pps, IPropertyStore runtimeStore, IEnvConf appEnvConf) {
        this.sharedStore = pps;
        this.appEnvConf = appEnvConf;
        this.runtimeStore = runtimeStore;
        // Called for its side effect of filling serverUrl, appServerUrl and envProfileConf, so
        // later URL getters have a cached profile to compare against.
        serverUrl(); // init dependent urls
        enableClock(pps.isClockSyncMode());
    }

    @Override
    public void updatePreferences() {
        // Re-reads the sync preference, which starts or stops the clock to match it.
        enableClock(sharedStore.isClockSyncMode());
    }

    /**
     * Stores the flag first, then reconciles. A clock is started only when sync is enabled, no
     * clock exists and a server name is configured; it is stopped and dropped when sync is
     * disabled. Repeating the current state changes nothing but the flag. A URISyntaxException
     * leaves clock null, so time falls back to the system clock.
     */
    private void enableClock(boolean enable) {
        this.isClockEnabled = enable;
        if (this.isClockEnabled && this.clock == null) {
            if (!StringUtils.isBlank(sharedStore.getClockServer())) {
                try {
                    logInfo("play sync is enabled, starting clock");
                    clock = new NTPClock(sharedStore.getClockServer(),
                            sharedStore.getClockRefreshInterval(),
                            sharedStore.isClockSyncTrace(),
                            sharedStore.isClockSyncSpreadLoad());
                    clock.start();
                } catch (URISyntaxException e) {
                    logError("error instantiating clock", e);
                }
            }
        } else if (!this.isClockEnabled && this.clock != null) {
            logInfo("Play sync is disabled, stopping clock");
            clock.shutdown();
            clock = null;
        }
    }

    @Override
    public boolean isClockSyncMode() {
        return isClockEnabled;
    }

    @Override
    public long getClockTime() {
        // Copies the field to a local first, so a concurrent enableClock(false) that nulls the
        // field between the check and the call cannot cause a NullPointerException.
        NTPClock clock = this.clock;
        return clock != null ? clock.getTime() : System.currentTimeMillis();
    }

    @Override
    public boolean isClockUpdated() {
        NTPClock clock = this.clock;
        // For example, sync off gives true whatever the clock state, and sync on with no clock
        // (blank server) gives false. Sync on with a running clock returns clock.isUpdated().
        return (isClockSyncMode() && clock != null && clock.isUpdated())
                || !isClockSyncMode();
    }

    @Override
    public NTPClock.ClockInfo getClockInfo() {
        NTPClock clock = this.clock;
        return clock != null ? clock.getClockInfo() : null;
    }

    @Override
    public NTPClock getClock() {
        return clock;
    }

    protected void initServices() {
        this.userService = new UserService(this);
    }

    protected void initStorage(File dir) {
        this.storageDirectory = dir;
        // The cache manager is built and initialised only once. A later call just swaps
        // storageDirectory and does not re-create or re-initialise the existing manager.
        if (cacheManager == null) {
            this.cacheManager = createCacheManager();
            cacheManager.init(this);
        }
    }

    protected void initInfo(IPlayerInfo playerInfo, boolean isMain, String label) {
        this.playerInfo = playerInfo;
        this.isMainProcess = isMain;
        this.processLabel = label;
        // Only the main process initialises download and HDMI status; other processes leave them
        // untouched.
        if (isMainProcess) {
            getPlayerStatus().getDownloadStatus().init(this);
            getPlayerStatus().getHdmiStatus().init(this);
        }
    }

    // LIFECYCLE ---------------------------------

    @Override
    public synchronized void initScreenServices() {
        // The clock preference is reapplied on every call. The update and report managers are
        // created only when absent, but each integration executor is reconciled against its flag
        // every time, so a repeated call follows preference changes.
        enableClock(sharedStore.isClockSyncMode());
        if (updateManager == null) {
            updateManager = createThreadManager();
            updateManager.init(this);
        }

        if (reportManager == null) {
            reportManager = createReportManager();
            reportManager.init(this);
        }
        // These calls must follow the update manager's creation, because each one asks
        // updateManager to create or shut down executors.
        initExternalCamera();
        initControlTv();
        initExternalCustomEventTransmitter();
        initPricerService();
        initRemoteEventsTransmitter();
    }

    @Override
    public synchronized void destroyScreenServices() {
        // The field is cleared so that the next initScreenServices builds and initialises a fresh
        // update manager.
        if (updateManager != null) {
            updateManager.shutdown(this);
            updateManager = null;
            getLogger().info(this, "update manager is stopped");
        }

        shutdownExternalCamera();
        shutdownControlTv();
        shutdownExternalCustomEventTransmitter();
    }

    @Override
    public synchronized void shutdownAllServices() {
        // destroyScreenServices leaves the report manager running; it is stopped only here. The
        // logger is closed last so that the shutdown messages above are still written.
        destroyScreenServices();
        if (reportManager != null) {
            reportManager.shutdown(this);
            reportManager = null;
        }
        getLogger().info(this, "report manager is stopped");
        getLogger().close();
    }

    /**
     * While the feature is enabled, a vendor change since the last start shuts the running
     * executor so that the block below rebuilds it for the new vendor. For example, on the first
     * run currentCameraVendor is null and there is no executor to stop, so a provider is created.
     * An unrecognised vendor yields no provider and no executor. While disabled, any live executor
     * is stopped.
     */
    private void initExternalCamera() {
        if (sharedStore.isUseExternalCamera()) {
            if (!Objects.equal(currentCameraVendor, sharedStore.getCameraVendor())) {
                if (cameraExecutorService != null && !cameraExecutorService.isShutdown()) {
                    updateManager.shutdownExecutor(cameraExecutorService, 0);
                }
            }
            if (cameraExecutorService == null || cameraExecutorService.isShutdown()) {
                HTTPAudienceProvider provider = getAudienceProvider();
                if (provider != null) {
                    cameraExecutorService = updateManager.createSingleThreadExecutor("camera", 1);
                    // The first run comes after 1 s, then each run starts 500 ms after the
                    // previous one finishes, so slow polls never overlap.
                    cameraExecutorService.scheduleWithFixedDelay(provider, 1000, 500, TimeUnit.MILLISECONDS);

                }
            }
        } else if (cameraExecutorService != null && !cameraExecutorService.isShutdown()) {
            updateManager.shutdownExecutor(cameraExecutorService, 0);
        }
    }

    /**
     * Any running TV executor is stopped first, so each call restarts with the current check
     * frequency. If no supervisor is available, the method returns and leaves no TV executor
     * running.
     */
    private void initControlTv() {
        if (controlTvExecutorService != null && !controlTvExecutorService.isShutdown()) {
            updateManager.shutdownExecutor(controlTvExecutorService, 0);
        }

        if (sharedStore.isControlTv()) {
            // get the tv supervisor for this store settings
            TvSettingsSupervisor tvSettingsSupervisor = TvSettings.createTvSupervisor(this);
            if (tvSettingsSupervisor == null) {
                return;
            }

            controlTvExecutorService = updateManager.createSingleThreadExecutor("controlTv", 1);
            // Runs at a fixed rate in seconds, with the first check after 1 s; for example, a
            // frequency of 30 gives runs at 1 s, 31 s, 61 s and so on.
            controlTvExecutorService.scheduleAtFixedRate(tvSettingsSupervisor, 1, sharedStore.getControlTvCheckFrequency(), TimeUnit.SECONDS);
        }
    }

    private void initExternalCustomEventTransmitter() {
        // Started only when the flag is on and no live executor exists, so a repeated call while
        // it is running does nothing. The executor is stopped when the flag is off.
        if (sharedStore.isUseCustomExternalEventsTransmitter()) {
            if (customExternalEventTransmitterExecutorService == null || customExternalEventTransmitterExecutorService.isShutdown()) {
                CustomEventsProvider provider = new CustomEventsProvider();
                customExternalEventTransmitterExecutorService = updateManager.createSingleThreadExecutor("customExternalEvents", 1);
                customExternalEventTransmitterExecutorService.scheduleWithFixedDelay(provider, 1000, 500, TimeUnit.MILLISECONDS);
            }
        } else if (customExternalEventTransmitterExecutorService != null && !customExternalEventTransmitterExecutorService.isShutdown()) {
            updateManager.shutdownExecutor(customExternalEventTransmitterExecutorService, 0);
        }
    }

    private void initPricerService() {
        // Follows the same start-once and stop-when-disabled pattern, with a new PricerProvider
        // built for each fresh executor.
        if (sharedStore.isUsePricerIntegration()) {
            if (pricerExecutorService == null || pricerExecutorService.isShutdown()) {
                logInfo("AppContextBase - initPricerService - scheduleWithFixedDelay");
                PricerProvider provider = new PricerProvider(this);
                pricerExecutorService = updateManager.createSingleThreadExecutor("pricerIntegration", 1);
                pricerExecutorService.scheduleWithFixedDelay(provider, 1000, 500, TimeUnit.MILLISECONDS);
            }
        } else if (pricerExecutorService != null && !pricerExecutorService.isShutdown()) {
            logInfo("AppContextBase - initPricerService - shutdownExecutor");
            updateManager.shutdownExecutor(pricerExecutorService, 0);
        }
    }

    /**
     * Only creates the executor and schedules no task on it. Callers obtain it through
     * getRemoteEventsExecutor and submit their own work.
     */
    private void initRemoteEventsTransmitter() {
        getLogger().info(this, "AppContextBase - initRemoteEventsTransmitter - start");
        if (sharedStore.isPrefUseRemoteEventsIntegration()) {
            if (remoteEventsExecutorService == null || remoteEventsExecutorService.isShutdown()) {
                getLogger().info(this, "AppContextBase - initRemoteEventsTransmitter - init");
                remoteEventsExecutorService = updateManager.createSingleThreadExecutor("remoteEventsExecutor", 1);
            }

        } else if (remoteEventsExecutorService != null && !remoteEventsExecutorService.isShutdown()) {
            getLogger().info(this, "AppContextBase - initRemoteEventsTransmitter - shutdown");
            updateManager.shutdownExecutor(remoteEventsExecutorService, 0);
        }
    }

    private HTTPAudienceProvider getAudienceProvider() {
        HTTPAudienceProvider provider = null;
        String vendor = sharedStore.getCameraVendor();
        // The vendor is recorded even when no provider matches, so an unchanged unknown vendor is
        // not treated as a change on the next call.
        currentCameraVendor = vendor;
        if (vendor != null) {
            // Exactly two vendor names are recognised; any other value leaves provider null.
            switch (vendor) {
                case "Seemetrix":
                    provider = new SeemetrixAudienceProvider();
                    break;
                case "TruMedia":
                    provider = new TruMediaAudienceProvider();
                    break;
            }
        }
        return provider;
    }

    private void shutdownExternalCamera() {
        // Each of these stop helpers acts only while its feature flag is still set, and logs only
        // if an executor was ever created for this context.
        if (sharedStore.isUseExternalCamera()) {
            if (cameraExecutorService != null) {
                if (!cameraExecutorService.isShutdown()) {
                    updateManager.shutdownExecutor(cameraExecutorService, 0);
                }
                getLogger().info(this, "camera service is stopped");
            }
        }
    }

    private void shutdownControlTv() {
        if (sharedStore.isControlTv()) {
            if (controlTvExecutorService != null) {
                if (!controlTvExecutorService.isShutdown()) {
                    updateManager.shutdownExecutor(controlTvExecutorService, 0);
                }
                getLogger().info(this, "control TV service is stopped");
            }
        }
    }

    private void shutdownExternalCustomEventTransmitter() {
        if (sharedStore.isUseCustomExternalEventsTransmitter()) {
            if (customExternalEventTransmitterExecutorService != null) {
                if (!customExternalEventTransmitterExecutorService.isShutdown()) {
                    updateManager.shutdownExecutor(customExternalEventTransmitterExecutorService, 0);
                }
                getLogger().info(this, "custom external event transmitter service is stopped");
            }
        }
    }

    /**
     * Overridable factory hooks, called once each by initScreenServices or initStorage when the
     * matching field is null.
     */
    protected UpdateThreadManager createThreadManager() {
        return new UpdateThreadManager();
    }

    protected IContentCacheManager createCacheManager() {
        return new ContentCacheManager();
    }

    protected AppReportManager createReportManager() {
        return new AppReportManager();
    }

    // SERVICES & SETTINGS ---------------------------------

    @Override
    public IContentCacheManager getCacheManager() {
        return this.cacheManager;
    }

    @Override
    public IThreadManager getUpdateManager() {
        return this.updateManager;
    }

    @Override
    public ScheduledExecutorService getRemoteEventsExecutor() {
        // Lazily creates or recreates the executor through initRemoteEventsTransmitter. This
        // returns null when the integration is off and was never started, and returns the
        // shut-down executor when it was turned off later.
        if (remoteEventsExecutorService == null || remoteEventsExecutorService.isShutdown()) {
            initRemoteEventsTransmitter();
        }
        return remoteEventsExecutorService;
    }

    @Override
    public RemoteEventPropertiesStore getRemoteEventPropertiesStore() {
        // Created on the first request from the cache manager, logger and shared store, then
        // reused.
        if (remoteEventPropertiesStore == null) {
            remoteEventPropertiesStore = new RemoteEventPropertiesStore(getCacheManager(), getLogger(), getSharedStore());
        }
        return remoteEventPropertiesStore;
    }

    @Override
    public IReportManager getReportManager() {
        return this.reportManager;
    }

    @Override
    public boolean isReportingEnabled() {
        // Reporting is off when the key is missing.
        return appEnvConf.getBool("reporting.enabled", Boolean.FALSE);
    }

    @Override
    public int getReportInteval() {
        // Defaults to 600000 ms, that is 10 minutes; intValue narrows the long to an int.
        return appEnvConf.getLong("reporting.interval", 1000L * 60 * 10).intValue();
    }

    @Override
    public SharedStore getSharedStore() {
        return sharedStore;
    }

    @Override
    public boolean isOfflineIfCacheAvailable() {
        // True whenever the current time is outside the connectivity window, even if the flag
        // itself is false.
        return offlineIfCacheAvailable || !isUpdateConnectivityEnabled();
    }

    @Override
    public void setOfflineIfCacheAvailable(boolean offlineState) {
        this.offlineIfCacheAvailable = offlineState;
    }


    // URL MANAGEMENT ---------------------------------

    @Override
    public boolean isUpdateConnectivityEnabled() {
        return getSharedStore().getConnectivityTimespan().matchesCurrentTime();
    }

    private String forceHttpsProtocol(String url) {
        if (sharedStore.isSslEnabled()) {
            // possible to improve with a regexp
            return url.replace(HTTP_PROTOCOL_PREFIX, HTTPS_PROTOCOL_PREFIX);
        }
        return url;
    }

    public String serverUrl() {
        EnvProfileConf profile = appEnvConf.getProfileConf();
        // The null check on serverUrl comes first, so envProfileConf, still null on the first
        // call, is never dereferenced then.
        if (serverUrl == null || !envProfileConf.equals(profile)) {
            envProfileConf = profile;
            if (envProfileConf.envProfile == EnvProfileConf.EnvProfile.CUSTOM) {
                serverUrl = profile.customContentUrl;
            }
            else {
                serverUrl = appEnvConf.getString("signage.backend.app", "http://screenhub.example");
            }
            if (!serverUrl.endsWith("/")) {
                serverUrl += "/";
            }
            appServerUrl = appEnvConf.getString("signage.backend.app.ssl", "https://screenhub.example");
            // A blank SSL setting is replaced by the main base URL with its scheme switched to
            // https.
            if (StringUtils.isBlank(appServerUrl)) {
                appServerUrl = serverUrl.replace("http://", "https://");
            }
            if (!appServerUrl.endsWith("/")) {
                appServerUrl += "/";
            }
        }
        // The rewritten value is stored back, so once SSL has been on, appServerUrl stays https
        // until a profile change recomputes it. serverUrl itself is kept unrewritten and only its
        // returned copy is rewritten.
        appServerUrl = forceHttpsProtocol(appServerUrl);
        return forceHttpsProtocol(serverUrl);
    }


    @Override
    public String staticMediaUrl() {
        // The SSL key overrides the value only when SSL is enabled, falling back to the plain URL
        // if that key is absent.
        String url = appEnvConf.getString("static.media.server", "http://static.screenhub.example/");
        if (sharedStore.isSslEnabled()) {
            url = appEnvConf.getString("static.media.server.ssl", url);
        }
        if (!url.endsWith("/")) {
            url += "/";
        }
        return url;
    }

    @Override
    public String getServerUrl(String path) {
        // The path is appended directly to a base that already ends with a slash, so "a/b" gives
        // base plus "a/b".
        if (path != null) {
            return serverUrl() + path;
        }
        return serverUrl();

    }

    @Override
    public String getAppServerUrl(String path) {
        // Called for its side effect of refreshing appServerUrl, including the https rewrite,
        // before the field is read.
        serverUrl(); // refresh url
        if (path != null) {
            return appServerUrl + path;
        }
        return appServerUrl;
    }

    @Override
    public String getScreenUrl(String key) {
        return serverUrl() + "PlayerBackend/screen/screen/" + key;
    }

    @Override
    public String getScreenPlaylistUrl(String key) {
        return serverUrl() + "PlayerBackend/screen/playlistItems/" + key;
    }

    @Override
    public String getCreativeUrl(String key) {
        return serverUrl() + "PlayerBackend/creative/get/" + key;
    }

    @Override
    public String getContentUrl(String creativeId) {
        return serverUrl() + "PlayerBackend/creative/getcontent/" + creativeId;
    }

    @Override
    public String getPlayerConfUrl(String modelKey) {
        return serverUrl() + "PlayerBackend/playerConf/get/" + modelKey;
    }

    @Override
    public String getMediaReportUrl() {
        // Unlike the base URLs, these report endpoints are not cached and get no trailing slash.
        return forceHttpsProtocol(appEnvConf.getString("signage.backend.report", "http://collector.screenhub.example"));
    }

    @Override
    public String getMonitorReportUrl() {
        return forceHttpsProtocol(appEnvConf.getString("signage.backend.monitor", "http://collector.screenhub.example"));
    }

    @Override
    public String getBugReportUrl() {
        return forceHttpsProtocol(appEnvConf.getString("signage.backend.bugreport", "https://reports.screenhub.example"));
    }

    @Override
    public String getAnalyticsServerUrl() {
        // Reads the profile directly on each call instead of using the cached serverUrl, and adds
        // no trailing slash.
        EnvProfileConf profile = appEnvConf.getProfileConf();
        String analyticsServerUrl = null;
        if (profile.envProfile == EnvProfileConf.EnvProfile.CUSTOM) {
            analyticsServerUrl = profile.customContentUrl;
        }
        else {
            analyticsServerUrl = appEnvConf.getString("signage.backend.analytics", "http://screenhub.example");
        }
        return forceHttpsProtocol(analyticsServerUrl);
    }

    @Override
    public String getQueueServerUrl() {
        return forceHttpsProtocol(appEnvConf.getString("signage.queue.server", "https://queue.vendorcast.example"));
    }

    @Override
    public String getSafeMessage(String input) {
        // Every match of the alternation pattern is replaced with "signage"; a null input returns
        // null.
        return input != null ? input.replaceAll("(vendorcast)|(203.0.113.10)|(203.0.113.11)", "signage") : null;
    }


    // PLAYER STATUS --------------------

    @Override
    public PlayerStatus getPlayerStatus() {
        return playerStatus;
    }

    @Override
    public IPlayerInfo getPlayerInfo() {
        return playerInfo;
    }

    @Override
    public boolean isMainProcess() {
        return isMainProcess;
    }

    @Override
    public String getProcessLabel() {
        return processLabel;
    }

    @Override
    public int getScreenUpdateInterval() {
        // Converts minutes to milliseconds, so 5 gives 300000; the result is cast to int.
        return (int) (getSharedStore().getScreenSyncFrequency() * 60 * 1000);
    }

    @Override
    public long getQueueUpdateIntervalMs() {
        return getSharedStore().getQueueSyncFrequencyMs();
    }

    // CONFIGURATION ------------------------

    @Override
    public File getStorageDirectory() {
        return storageDirectory;
    }

    @Override
    public File getCacheDirectory() {
        // Only builds the path; the directory is not created here.
        return new File(storageDirectory, "cache");
    }

    @Override
    public IEnvConf getEnvConf() {
        return this.appEnvConf;
    }

    @Override
    public String getFetchKey(int[] intKey) {
        // The base64 FKEY setting is decoded, and byte i is XORed with intKey[i % klen], so with a
        // three-element key the fourth byte reuses intKey[0]. The result is cached, so later calls
        // return it and ignore their intKey argument.
        if (fkey == null) {
            final String ek = getEnvConf().getConfString("FKEY", null);
            byte[] rk = Strings.base64Decode(ek);
            char[] b = new char[rk.length];
            int klen = intKey.length;
            for (int i = 0; i < b.length; i++) {
                b[i] = (char) ((rk[i] & 0xFF) ^ intKey[i % klen]);
            }
            fkey = new String(b);
        }
        return fkey;
    }

    @Override
    public IPropertyStore getPlayerStore() {
        return this.runtimeStore;
    }

    @Override
    public UserService getUserService() {
        return userService;
    }

    @Override
    public IAccessService getAccessService() {
        return accessService;
    }

    // CONVENIENCE ------------------------------

    @Override
    public AppContentService createAppContentService() {
        return new AppContentService(this);
    }

    @Override
    public void extractResource(String path, File file) throws IOException {
        InputStream input = getResource(path);
        try {
            // A missing resource becomes an IOException. The stream is closed in the finally
            // block, and a failure while closing is only printed.
            if (input == null) {
                throw new IOException("resource " + path + " does not exist");
            }
            FileUtils.copyInputStreamToFile(input, file);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected ILogger createFileLogger(File dir, SharedStore ppms, boolean enabled, String instance) {
        // Log files go under dir/log/app, with the debug level, total size and file count taken
        // from the store.
        return new FileLogger(new File(dir, FILE_LOGGER_DIRECTORY), ppms.isLogDebug(), ppms.getLogTotalSize(), ppms.getLogFilesCount(), enabled, instance);
    }

    @Override
    public void reportUnexpectedError(IView view, String message, Throwable e) {
        // The whole body is guarded, so any failure, including one while writing the file, falls
        // back to logger.wtf with the original message.
        try {
            // report error to debug
            logError(message, e);

            // show error on screen (opaque red)
            if (getSharedStore().isNotifyOn()) {
                // The colour is ARGB: full alpha with red only.
                displaySystemMessage(view, message + " /" + e + "/", 0xFFFF0000);
            }

            // log error to log file
            final File dir = new File(storageDirectory, FILE_LOGGER_DIRECTORY);
            dir.mkdirs();
            final File file = new File(dir, "unexpected.log");
            StringWriter sw = new StringWriter();
            sw.write("[");
            sw.write(FastDateFormat.getInstance("dd/MM/yy hh:mm:ss.SSS").format(new Date()));
            sw.write("] ");
            sw.write(message);
            sw.write('\n');
            // add stack trace
            e.printStackTrace(new PrintWriter(sw));
            // end add stack trace
            // start over once the log grows beyond 128K
            boolean append = !(file.exists() && file.length() > 128 * 1024);
            FileWriter fw = new FileWriter(file, append);
            // On a write error the writer is closed and the error rethrown, so the outer catch
            // reports it.
            try {
                fw.write(sw.toString());
            } catch (Throwable t) {
                try {
                    fw.close();
                } catch (Throwable ignored) {
                }
                throw t;
            }
            fw.close();
        } catch (Throwable t) {
            getLogger().wtf(this, message, t);
        }
    }

    @Override
    public String getUserAgentString() {
        // Built once and cached, so later changes to the player info are not reflected.
        if (uaString == null) {
            IPlayerInfo pi = getPlayerInfo();
            StringBuilder sb = new StringBuilder();
            if (getEnvConf().isBrandless()) {
                sb.append("Screenhub");
            } else {
                sb.append("Vendorcast");
            }
            // Produces the shape Name/version (osName;osVersion) type brand, with the name chosen
            // by the brandless setting.
            uaString = sb.append('/').append(pi.getPlayerVersion()).append(" (")
                    .append(pi.getOsName()).append(';')
                    .append(pi.getOsVersion()).append(") ")
                    .append(pi.getPlayerType()).append(' ')
                    .append(pi.getPlayerBrand()).toString();
        }
        return uaString;
    }

    IOfflineSupport createOfflineSupport() {
        IOfflineSupport support = null;
        try {
            // Loaded by name, so the class need not be present. Any Throwable, including a missing
            // class, leaves support null.
            support = (IOfflineSupport) (Class.forName("com.evbetia.player.offline.OfflineSupport").newInstance());
            logInfo("offline import: supported");
        } catch (Throwable e) {
            // offline support is not part of this build
        }
        return support;
    }

    @Override
    public IOfflineSupport getOfflineSupport() {
        // The warning is logged on every call while support is absent.
        if (offlineSupport == null) {
            logWarning("offline support is not available in this product version");
        }
        return offlineSupport;
    }

    @Override
    public String getPlaybackScreenKey() {
        // Starts from the stored screen key. In embed mode with offline working and support
        // present, a non-blank offline key replaces it; otherwise the stored key is kept. Embed
        // mode without offline working shows an opaque blue message and plays the stored key.
        SharedStore pps = getSharedStore();
        String key = pps.getScreenKey();
        if (pps.isEmbedModeOn()) {
            if (pps.isWorkingOffline()) {
                IOfflineSupport offlineSupport = getOfflineSupport();
                if (offlineSupport != null) {
                    String importDir = IOfflineSupport.OfflineSettings.getImportDirectory(this);
                    String offlineKey = offlineSupport.getOfflineScreenKey(this);
                    if (StringUtils.isNotBlank(offlineKey)) {
                        key = offlineKey;
                        if (isLogDebug()) {
                            logDebug(String.format("offline embed mode: import directory %s, offline key %s", importDir, offlineKey));
                        }
                    } else {
                        logDebug("embed mode offline is disabled");
                    }
                }
            } else {
                // opaque blue
                displaySystemMessage(null, "Embed mode is on but work offline is not enabled, playing regular content", 0xFF0000FF);
            }
        }
        return key;
    }

    @Override
    public int getConnectionTimeout() {
        // Fixed values that are not read from configuration.
        return 40000;
    }

    @Override
    public int getReadTimeout() {
        return 60000;
    }

}
