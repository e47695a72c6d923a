/*
 * Resolves typed settings from three layered sources: the loaded configuration properties, the
 * app's stored preferences and the loaded default properties. Each lookup first tries the key with
 * the active environment profile's prefix and then the bare key, so profile-specific entries win
 * over general ones. The profile is resolved on first use, from a forceEnv configuration entry or
 * a stored preference, and is cached until replaced. The configuration and default stores are
 * filled through the stream loaders, and a forceEnv entry loaded after the profile is cached has
 * no effect.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.PropertyStore;
import com.evbetia.player.app.store.PropertyStoreHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public abstract class AppEnvConf implements IEnvConf {

	/**
	 * A non-blank value under this configuration key overrides the stored "serverConfiguration"
	 * preference when the profile is first resolved.
	 */
	private static final String PREF_ENV_PROFILE_FORCED = "forceEnv";
	/**
	 * Volatile, so a profile set on one thread is visible to readers on other threads.
	 */
	private volatile EnvProfileConf serverSettings;
	
	/**
	 * A value starting with this marker is stored as a String array split on commas, so
	 * "_Array(String):a,b" becomes {"a", "b"}.
	 */
	final String STRING_ARRAY_PREFIX = "_Array(String):";
	
	protected IAppContext appContext;
	
	protected PropertyStore confProperties=new PropertyStore(new LinkedHashMap<String, Object>());
	protected PropertyStore defaultProperties=new PropertyStore(new HashMap<String, Object>());
	protected IPropertyStore appProperties;

	public AppEnvConf(IAppContext appContext, IPropertyStore appProperties) {
		this.appContext=appContext;
		this.appProperties=appProperties;
	}
	
	@Override
	public String getString(String key, String defaultValue) {
		return getValue(PropertyStoreHelper.STRING_GETTER, key, defaultValue);
	}
	
	@Override
	public Boolean getBool(String key, Boolean defaultValue) {
		return getValue(PropertyStoreHelper.BOOL_GETTER, key, defaultValue);
	}
	
	@Override
	public Long getLong(String key, Long defaultValue) {
		return getValue(PropertyStoreHelper.LONG_GETTER, key, defaultValue);
	}
	
	@Override
	public Float getFloat(String key, Float defaultValue) {
		return getValue(PropertyStoreHelper.FLOAT_GETTER, key, defaultValue);
	}
	
	@Override
	public String getConfString(String key, String defaultValue) {
		return getConfValue(PropertyStoreHelper.STRING_GETTER, key, defaultValue);
	}
	@Override
	public Boolean getConfBool(String key, Boolean defaultValue) {
		return getConfValue(PropertyStoreHelper.BOOL_GETTER, key, defaultValue);
	}
	
	@Override
	public Long getConfLong(String key, Long defaultValue) {
		return getConfValue(PropertyStoreHelper.LONG_GETTER, key, defaultValue);
	}
	
	@Override
	public Float getConfFloat(String key, Float defaultValue) {
		return getConfValue(PropertyStoreHelper.FLOAT_GETTER, key, defaultValue);
	}
	@Override
	public Object getConfObject(String key, Object defaultValue) {
		return getConfValue(PropertyStoreHelper.OBJECT_GETTER, key, defaultValue);
	}

	/**
	 * With prefix "dev." and key "url", this looks up "dev.url" and then "url" in the
	 * configuration, and returns defaultValue only when both are null. Without a prefix, the same
	 * key is looked up twice.
	 */
	protected <T> T getConfValue(PropertyStoreHelper.IPropertyGetter<T> getter, String key,	T defaultValue) {
		T ret=getter.get(confProperties, getEnvKey(key));
		if (ret==null) {
			ret=getter.get(confProperties, key);
		}
		return ret!=null ? ret : defaultValue;
	}

	/**
	 * Preferences are checked only under the bare key; defaults are checked under the prefixed key
	 * and then the bare key, and the last lookup is skipped when no prefix makes both keys equal.
	 * Returns null when nothing matches.
	 */
	protected <T> T getPreferenceValue(PropertyStoreHelper.IPropertyGetter<T> getter, String key) {
		T ret=getter.get(appProperties, key);
		if (ret==null) {
			String envKey=getEnvKey(key);
			ret=getter.get(defaultProperties, envKey);
			if (ret==null) {
				if (key!=null && !key.equals(envKey)) {
					ret=getter.get(defaultProperties, key);
				}
			}
		}
		return ret;
	}

	/**
	 * Overall precedence is configuration (prefixed, bare), then preferences, then defaults
	 * (prefixed, bare), then defaultValue.
	 */
	protected <T> T getValue(PropertyStoreHelper.IPropertyGetter<T> getter, String key, T defaultValue) {
		T ret = getConfValue(getter, key, null);
		if (ret==null) {
			ret = getPreferenceValue(getter, key);
		}
		return ret != null ? ret : defaultValue;
	}
	/**
	 * Puts every property from the stream into dest, replacing values already there under the same
	 * key. Empty values are put as null.
	 */
	protected void loadFromStream(InputStream stream, PropertyStore dest) throws IOException {
		ILogger logger=AppContext.logger();
		logger.info(this, "loading properties for [" + appContext.getProcessLabel() + "] ");
		Properties props = new Properties();
		props.load(stream);
		for (String name : props.stringPropertyNames()) {
			String value=props.getProperty(name);
			Object val=value;
			if (!StringUtils.isEmpty(value)) {
				// The charAt check is a cheap rejection before the full prefix comparison.
				if (value.charAt(0)=='_' && value.startsWith(STRING_ARRAY_PREFIX)) {
					value=value.substring(STRING_ARRAY_PREFIX.length());
					val=value.split(",");
				}
			} else {
				val = null;
			}
			if (!logger.isTrace(this)) {
				dest.put(name, val);
			} else {
				// Reads the previous value before the put, so the trace can mark the entry as
				// overriding an earlier one.
				String oldValue = dest.getString(name);
				dest.put(name, val);
				String message = name + "=" + val;
				if (oldValue == null) {
					logger.trace(this, message);
				} else {
					logger.trace(this, message + " (OVERRIDE)");
				}
			}
		}
	}
	public void loadConfiguration(InputStream stream) throws IOException {
		loadFromStream(stream, confProperties);
	}

	public void loadDefaults(InputStream stream) throws IOException {
		loadFromStream(stream, defaultProperties);
	}
	
	@Override
	public EnvProfileConf getProfileConf() {
		// The first call fixes the profile, and every later key lookup uses it.
		if (serverSettings == null) {
			String envProfileForce = confProperties.getString(PREF_ENV_PROFILE_FORCED, null);
			// With a blank forceEnv, the "serverConfiguration" preference decides, falling back to
			// the PROD profile id.
			serverSettings = EnvProfileConf.createFromPreference(
					!StringUtils.isBlank(envProfileForce) ? envProfileForce :
					appProperties.getString("serverConfiguration", EnvProfileConf.EnvProfile.PROD.profileId)
					);
		}
		return serverSettings;
	}

	@Override
	public void setProfileConf(EnvProfileConf serverSettings) {
		this.serverSettings = serverSettings;
		// Also writes the profile's preference value, which getProfileConf reads when forceEnv is
		// blank and no profile is cached.
		appProperties.putString("serverConfiguration", serverSettings.preferenceValue);
	}

    /**
     * Every typed lookup passes through here, so the first lookup triggers profile resolution.
     */
    private String getEnvKey(String key) {
		EnvProfileConf profileConf = getProfileConf();
		if (!profileConf.hasEnvKeyPrefix) {
			return key;
		}
		return profileConf.envKeyPrefix + key;
	}

	@Override
	public IPropertyStore getDefaults() {
		return defaultProperties;
	}
	
	@Override
	public IPropertyStore getConfiguration() {
		return confProperties;
	}
	
	@Override
	public IPropertyStore getPreferences() {
		return appProperties;
	}
	
	/**
	 * Runs only when debug is enabled, and writes each entry at info level. Values whose key
	 * contains "KEY" or "password" (case-sensitive) are shown as "***".
	 */
	protected void logProperties(IPropertyStore defaults) {
		if (appContext.getLogger().isDebug(this)) {
			ILogger logger = appContext.getLogger();
			logger.info(this, "================= [" + appContext.getProcessLabel() + "] loaded default configuration ==============");
			Map<String, Object> config= (Map<String, Object>) defaults.getAll();
			for (Map.Entry<String, Object> entry : config.entrySet()) {
				String key = entry.getKey();
				String val = (entry.getValue() != null) ? entry.getValue().toString() : "null";
				StringBuilder str=new StringBuilder(key);
				str.append("=");
				if (key.contains("KEY") || key.contains("password")) {
					str.append("***");
				} else {
					str.append(val);
				}
				logger.info(this, str.toString());
			}
		}
	}

}
