package com.evbetia.player.app.conf;

import android.content.pm.ApplicationInfo;

import com.evbetia.player.app.store.IPropertyStore;

import java.io.IOException;
import java.io.InputStream;

/**
 * The environment configuration of the Android player: the bundled defaults and configuration
 * (assets {@value #DEFAULTS_RESOURCE} and {@value #CONFIGURATION_RESOURCE}) over the app's
 * preferences.
 */
public class AndroidAppEnvConf extends AppEnvConf {

	public static final String DEFAULTS_RESOURCE = "conf/defaults.properties";
	public static final String CONFIGURATION_RESOURCE = "conf/configuration.properties";

	private final boolean debuggable;

	public AndroidAppEnvConf(IAndroidAppContext appContext, IPropertyStore appProperties) {
		super(appContext, appProperties);
		this.debuggable = (appContext.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		load(DEFAULTS_RESOURCE, false);
		load(CONFIGURATION_RESOURCE, true);
	}

	private void load(String resource, boolean configuration) {
		try {
			InputStream in = appContext.getResource(resource);
			try {
				if (configuration) {
					loadConfiguration(in);
				} else {
					loadDefaults(in);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			AppContext.logger().warn(this, "configuration resource " + resource + " not loaded: " + e);
		}
	}

	/**
	 * Configuration "brandless" (default false).
	 */
	@Override
	public boolean isBrandless() {
		return getConfBool("brandless", Boolean.FALSE);
	}

	/**
	 * Configuration "debug", by default true for a debuggable build.
	 */
	@Override
	public boolean isDebug() {
		return getConfBool("debug", debuggable);
	}
}
