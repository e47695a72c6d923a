/*
 * Declares environment configuration lookups where the caller supplies each default. Typed get
 * methods sit beside getConf variants, next to separate preferences, configuration and defaults
 * property stores, debug and brandless flags, and the active EnvProfileConf, which can be
 * replaced.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.app.store.IPropertyStore;

public interface IEnvConf {

    IPropertyStore getPreferences();

    String getString(String key, String defaultValue);

    Long getLong(String key, Long defaultValue);

    Float getFloat(String key, Float defaultValue);

    Boolean getBool(String key, Boolean defaultValue);

    Object getConfObject(String key, Object defaultValue);

    String getConfString(String key, String defaultValue);

    Float getConfFloat(String key, Float defaultValue);

    Boolean getConfBool(String key, Boolean defaultValue);

    Long getConfLong(String key, Long defaultValue);

    boolean isBrandless();

    /**
     * @return true if debug mode is enabled
     */
    boolean isDebug();

    IPropertyStore getConfiguration();

    IPropertyStore getDefaults();

    EnvProfileConf getProfileConf();
    
    void setProfileConf(EnvProfileConf conf);

}
