package com.evbetia.player.app.conf;

import com.evbetia.player.app.log.AndroidLogger;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.store.SharedStore;

import java.io.File;
import java.net.URL;

/**
 * The application context of this process: one instance, reachable statically. The platform
 * subclass builds it and sets the logger.
 */
public abstract class AppContext extends AppContextBase {

    /**
     * Test switches of the update code; all off in a normal run.
     */
    public static boolean TEST_FORCE_CACHED_RELOAD = false;
    public static boolean TEST_FORCE_RELOAD_SCREEN = false;
    public static boolean TEST_FORCE_UPDATE_SCREEN = false;
    /**
     * Screen update interval in ms used while a TEST_FORCE_*_SCREEN switch is on.
     */
    public static int TEST_FORCE_UPDATE_INTERVAL = 10000;
    /**
     * True until the first screen load has finished (ScreenModel clears it).
     */
    public static boolean TEST_IS_FIRST_LOAD = true;

    /**
     * Configuration key: host names whose certificate host name check is skipped.
     */
    public static final String CONF_BYPASS_SSL_HOSTS = "ssl.bypass.hosts";

    private static volatile AppContext instance;

    /**
     * Used while no context (or no context logger) exists yet, e.g. from AppContextBase's field
     * initialisers. Debug and trace are off: the settings that decide them are not loaded yet.
     */
    private static final ILogger fallbackLogger = new AndroidLogger();

    static {
        fallbackLogger.setDebug(false);
    }

    protected ILogger logger;

    protected AppContext() {
        instance = this;
    }

    public static AppContext getInstance() {
        return instance;
    }

    public static ILogger logger() {
        AppContext context = instance;
        ILogger logger = context != null ? context.logger : null;
        return logger != null ? logger : fallbackLogger;
    }

    public static SharedStore sharedStore() {
        AppContext context = instance;
        return context != null ? context.getSharedStore() : null;
    }

    /**
     * True when the URL's host is listed in the configuration value {@value #CONF_BYPASS_SSL_HOSTS}
     * (an "_Array(String):" list or a single host).
     */
    public static boolean isBypassSSLHost(URL url) {
        AppContext context = instance;
        if (context == null) {
            return false;
        }
        Object hosts = context.getEnvConf().getConfObject(CONF_BYPASS_SSL_HOSTS, null);
        String host = url.getHost();
        if (hosts instanceof String[]) {
            for (String h : (String[]) hosts) {
                if (h.trim().equalsIgnoreCase(host)) {
                    return true;
                }
            }
        } else if (hosts != null) {
            return hosts.toString().trim().equalsIgnoreCase(host);
        }
        return false;
    }

    @Override
    public ILogger getLogger() {
        return logger();
    }

    /**
     * Hidden value: taken from the configuration ("confBin.&lt;id&gt;"), which ships without it.
     */
    @Override
    public String getConfBin(int id) {
        return getEnvConf().getConfString("confBin." + id, null);
    }

    /**
     * Hidden value: taken from the configuration ("envSeed", a comma-separated int list), which
     * ships without it; empty when absent.
     */
    @Override
    public int[] getEnvSeed() {
        Object value = getEnvConf().getConfObject("envSeed", null);
        String[] parts = value instanceof String[] ? (String[]) value
                : value != null ? value.toString().split(",") : new String[0];
        int[] seed = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            seed[i] = Integer.parseInt(parts[i].trim());
        }
        return seed;
    }

    /**
     * Usable bytes on the volume of the path.
     */
    @Override
    public long getAvailableSpace(File path) {
        return path.getUsableSpace();
    }
}
