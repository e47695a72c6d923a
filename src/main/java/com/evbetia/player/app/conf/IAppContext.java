/*
 * Declares the application-wide context the player uses for logging, server and report URLs,
 * network timeouts, storage and cache directories, the clock, UI-thread scheduling, notifications
 * and the service lifecycle. Through IDependenciesProvider it also hands out the shared services
 * and property stores. PlayerConfiguration calls getEnvConf to reach the preference store that
 * fetched settings are written into.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.status.hdmi.HdmiState;
import com.evbetia.player.model.widget.kaltura.IKalturaOfflineManager;
import com.evbetia.player.platform.IOfflineSupport;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.util.NTPClock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface IAppContext extends IDependenciesProvider {

    String getSafeMessage(String msg);

    ILogger getLogger();

    void keepScreenOn(boolean on);

    void shutdownAllServices();

    boolean isMainProcess();

    String getProcessLabel();

    void initScreenServices();

    String getPlaybackScreenKey();

    void destroyScreenServices();

    String getConfBin(int id);

    void reportUnexpectedError(IView view, String message, Throwable error);

    void updatePreferences();

    boolean isReportingEnabled();
    IPlayerInfo getPlayerInfo();
    IOfflineSupport getOfflineSupport();

    String getServerUrl(String string);

    String staticMediaUrl();
    String getCreativeUrl(String key);

    String getQueueServerUrl();
    String getMediaReportUrl();

    String getMonitorReportUrl();

    String getAnalyticsServerUrl();

    String getContentUrl(String string);

    String getAppServerUrl(String string);

    int getReadTimeout();

    int getConnectionTimeout();

    String getPlayerConfUrl(String string);

    String getScreenUrl(String string);

    String getScreenPlaylistUrl(String id);

    String getBugReportUrl();

    File getCacheDirectory();

    void printMemoryInfo(StringBuilder sb);

    long getAvailableSpace(File path);

    void extractResource(String resource, File file) throws IOException;

    InputStream getResource(String resource) throws IOException;

    String getUserAgentString();

    File getStorageDirectory();

    /*
    * clock
    * */

    NTPClock getClock();

    long getClockTime();

    boolean isClockUpdated();

    NTPClock.ClockInfo getClockInfo();

    boolean isClockSyncMode();

    IKalturaOfflineManager getKalturaOfflineManager();

    HdmiState getHdmiState();

    /**
     * The delay is in milliseconds; the overload below takes none.
     */
    void runOnUIThread(Runnable r, int delayMs);

    void runOnUIThread(Runnable r);

    boolean enableManageConsole(boolean enable, boolean session);

    boolean enableRestartKeepAlive(boolean enable, boolean session);

    /**
     * Unlike the two methods above, the second flag here is named store rather than session.
     */
    boolean enableLogRecording(boolean enable, boolean store);

    void displaySystemMessage(IView view, String text, int argbColor);

    void displayNotification(String tag, int id, int icon, String title, String text, boolean ongoing);

    long getQueueUpdateIntervalMs();

    int getScreenUpdateInterval();

    String getFetchKey(int[] seed);

    int[] getEnvSeed();

    /**
     * This returns the environment configuration, whose preference store also holds the
     * applied-configuration info and its label.
     */
    IEnvConf getEnvConf();
    
    boolean isUpdateConnectivityEnabled();
    
    boolean isOfflineIfCacheAvailable();
    
    void setOfflineIfCacheAvailable(boolean offline);

    int getReportInteval();
}
