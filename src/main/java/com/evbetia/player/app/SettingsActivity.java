/*
 * Builds the player's settings screen from the preference XML, storing values in a
 * shared-preferences file opened in multi-process mode. It removes entries that depend on debug or
 * embed mode, then attaches click and change listeners that act on the app context, the cache
 * manager, the web server client and an AndroidPropertyStore. Titles are rewritten as "Original
 * (value)" by updatePrefSummary. preferenceTitles keeps each original title so that repeated
 * updates never stack suffixes. Saved changes reach onSharedPreferenceChanged only between
 * onResume and onPause, and are posted 50 ms later to updatePrefOnChange, which refreshes the
 * title and applies runtime side effects.
 */
package com.evbetia.player.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.EnvProfileConf;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.conf.PlayerConfiguration;
import com.evbetia.player.app.presentation.ui.SettingsExtraValueActivity;
import com.evbetia.player.app.services.restore.UserInteractionListenerService;
import com.evbetia.player.app.services.webserver.IEvbetiaWebServerServiceClient;
import com.evbetia.player.app.store.AndroidPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.app.widgets.CacheLocationPreference;
import com.evbetia.player.app.widgets.ColorPreference;
import com.evbetia.player.app.widgets.HourSchedulePreference;
import com.evbetia.player.app.widgets.IDialogClosablePreference;
import com.evbetia.player.app.widgets.ILabeledPreference;
import com.evbetia.player.app.widgets.ServerPreference;
import com.evbetia.player.app.widgets.SimpleFileDialog;
import com.evbetia.player.model.conf.PlayerConfInfo;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.util.AndroidUtil;
import com.evbetia.player.util.DebugInfoUtil;
import com.evbetia.player.util.NetworkUtil;
import com.quicksign.android.player.R;

import java.io.File;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The activity is also the shared-preferences change listener. It registers itself in onResume and
 * unregisters in onPause, so changes saved while it is paused are not handled here.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private static final String TAG = "SettingsActivity";

	/**
	 * Intent action used to ask for permission to draw over other apps. The answer comes back to
	 * onActivityResult under OVERLAY_PERMISSION_REQUEST_CODE.
	 */
	private static final String ACTION_MANAGE_OVERLAY_PERMISSION = "android.settings.action.MANAGE_OVERLAY_PERMISSION";
	/**
	 * The two request codes let onActivityResult tell the overlay-permission flow apart from the
	 * accessibility-settings fallback flow.
	 */
	private static final int OVERLAY_PERMISSION_REQUEST_CODE = 1;
	private static final int START_ACCESSIBILITY_SERVICE = 2;
	
	/**
	 * Built lazily on the first updatePrefOnChange call. It holds the four console keys whose
	 * change makes the console summary and the console state be evaluated again.
	 */
	Set<String> managedConsoleKeys;
	/**
	 * Maps a preference key to its title as it was before any " (value)" suffix was added.
	 * getOriginTitle reads the cached title first, so a second update does not produce "Name (a)
	 * (b)".
	 */
	private Map<String,String> preferenceTitles = new HashMap<String, String>(); 

	/**
	 * The app-context singleton is captured when the activity is constructed and is reused by all
	 * change handlers.
	 */
	private IAndroidAppContext appContext = AndroidAppContext.getInstance();
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceManager mgr = getPreferenceManager();
		// The same preferences name is used for the AndroidPropertyStore created later in
		// onCreate, so both read and write one file.
		mgr.setSharedPreferencesName(AndroidAppContext.getSharedPreferencesName(getApplicationContext()));
		// open preferences in multi-process mode
		mgr.setSharedPreferencesMode(MODE_MULTI_PROCESS);

		try{
			// A failure to inflate is logged, the log is flushed and a toast is shown, but
			// onCreate still goes on to the lookups below.
			addPreferencesFromResource(R.xml.settings);
		}catch (Throwable th){
			AppContext.getInstance().getLogger().error(this, "failed to load settings XML for SettingsActivity", th);
			//force flushing log file
			AppContext.getInstance().getLogger().forceFlush();
			String errorMessage = "Failed to load settings: " + th.getMessage();
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}

		// Clearing the cache is synchronous on the UI thread. The boolean from clearCacheDir only
		// picks which toast is shown, and the click is always reported as handled.
		Preference clearCachePref = findPreference("clearCache");
		clearCachePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if(AppContext.getInstance().getCacheManager().clearCacheDir()){
					Toast.makeText(getApplicationContext(), "Cache cleared", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getApplicationContext(), "Error while clearing cache", Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});
		Preference createDebugInfoZip = findPreference("createDebugInfoZip");
		createDebugInfoZip.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Hands over this window's root view to the static helper. Other activities can
				// call that helper with their own view.
				createDebugInfoZip(SettingsActivity.this, getWindow().getDecorView().getRootView());
				return true;
			}
		});

		Preference privacyPagePreference = findPreference("openPrivacyPage");
		privacyPagePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				boolean res = false;
				try {
					// The string resource is parsed as an intent URI. A malformed URI is swallowed
					// and the click is reported as unhandled (false).
					String webLink =  getString(R.string.privacyLink);
					Intent intent = Intent.parseUri(webLink, 0);
					startActivity(intent);
					res = true;
				}catch(URISyntaxException ignored){}

				return res;
			}
		});
		
		final Preference upgradeVersionPref = findPreference("upgradeVersion"); 
		// Installs from the store get this entry disabled. The change listener is still attached
		// below.
		if(AndroidUtil.isInstalledFromMarket(this)){
			upgradeVersionPref.setEnabled(false);
		}

		// Any value other than "off" needs root or device-owner status. Without either, the
		// listener tries to become device owner when that is possible, and checks the outcome 3
		// seconds later on the main looper. The listener always returns true, so the new value is
		// stored at once, and the delayed check may revert it.
		upgradeVersionPref.setOnPreferenceChangeListener((preference, newValue) ->
		{
			if(!"off".equals(newValue) &&
				!AndroidUtil.checkRootAvailable() && !AndroidUtil.isApplicationIsDeviceOwner(SettingsActivity.this))
			{
				if (AndroidUtil.isPossibleToSetAsDeviceOwner())
				{
					Toast.makeText(SettingsActivity.this, "try to set device owner", Toast.LENGTH_SHORT).show();
					AndroidUtil.tryToSetDeviceOwner();
				}

				new Handler(Looper.getMainLooper()).postDelayed(() -> {
					if (AndroidUtil.isApplicationIsDeviceOwner(SettingsActivity.this))
					{
						Toast.makeText(SettingsActivity.this, "set device owner success", Toast.LENGTH_SHORT).show();
					} else
					{
						Toast.makeText(SettingsActivity.this, "something wrong", Toast.LENGTH_SHORT).show();
						((ListPreference) upgradeVersionPref).setValueIndex(0);
					}
				}, 3000);
			}

			return true;
		});
		
		Preference startOnInactivityPref = findPreference("startOnInactivity");
		startOnInactivityPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Turning the switch off is always accepted without any checks.
				if(Boolean.FALSE.equals(newValue)){
					return true;
				}

				// If overlay drawing is already allowed, turning the switch on is accepted
				// straight away.
				if (AndroidUtil.canDrawOverlay(SettingsActivity.this))
				{
					return true;
				}

				try
				{
					// Opens the system overlay-permission page for this package. Execution then
					// falls through to return false, so the switch stays off until
					// onActivityResult sees that the permission was granted.
					Intent intent = new Intent(ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName() ));
					startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST_CODE);
				}
				catch (ActivityNotFoundException ignored)
				{
					if (UserInteractionListenerService.isServiceRunning)
					{
						return true;
					}

					new AlertDialog.Builder(SettingsActivity.this)
							.setMessage("To enable this feature please turn on Interaction Listener Service")
							.setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									try{
										// Tries the accessibility settings page first and falls
										// back to the general settings page. Both report under
										// START_ACCESSIBILITY_SERVICE.
										startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), START_ACCESSIBILITY_SERVICE);
									}catch (Exception e){
										startActivityForResult(new Intent(Settings.ACTION_SETTINGS), START_ACCESSIBILITY_SERVICE);
									}
								}
							}).show();
					return false;
				}
				catch (Exception e)
				{
				}
				// Any other failure ends here, and the switch keeps its old state.
				return false;
			}
		});

		Preference cacheLocationPref = findPreference("cacheLocation");
		cacheLocationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Returns false so the framework does not store the new path itself. MoveCacheTask
				// writes "cacheLocation" only after the directory move succeeds.
				MoveCacheTask moveCacheTask = new MoveCacheTask();
				moveCacheTask.execute(newValue.toString());

				return false;
			}
		});
		
		PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("advanced");
		
		// When the shared store is not in debug mode, four advanced entries are removed, including
		// the whole managed console sub-screen.
		boolean debug = AppContext.getInstance().getSharedStore().isDebug();
		if(!debug){
			preferenceCategory.removePreference(findPreference("webViewDebug"));
			preferenceCategory.removePreference(findPreference("disableSignatureVerification"));
			PreferenceScreen manageConsoleScreen = (PreferenceScreen) findPreference("manageConsoleScreen");
			preferenceCategory.removePreference(manageConsoleScreen);
			preferenceCategory.removePreference(findPreference("recordLogsEnabled"));
		}
		
		
		// "conf.label" is shown only when the current configuration info has a key. Its title is
		// then replaced and its summary comes from the env conf, with "unknown" as the fallback.
		PlayerConfInfo curTemplateKey = new PlayerConfiguration(AppContext.getInstance()).getCurConfInfo();
		PreferenceCategory playerCategory = (PreferenceCategory) findPreference("player");
		if(curTemplateKey.getKey() == null){
			playerCategory.removePreference(findPreference("conf.label"));
		}else{
			Preference confLabelPref = playerCategory.findPreference("conf.label");
			confLabelPref.setTitle("Last Configuration");
			confLabelPref.setSummary(AppContext.getInstance().getEnvConf().getString("conf.label", "unknown"));
		}		
		
		// The embed mode group stays only when embed mode is enabled in the shared store.
		if(!AppContext.getInstance().getSharedStore().isEmbedModeEnabled()){
			preferenceCategory.removePreference(findPreference("embedModeGroup"));
		}
		

		// Posted 50 ms on the decor view, so it runs on the UI thread after onCreate has returned.
		// By then the setters below have put store values into the fields, and the titles reflect
		// those values.
		getWindow().getDecorView().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Only the top-level items are walked here; initSummary recurses into categories
				// by itself.
				for(int i=0; i < getPreferenceScreen().getPreferenceCount(); i++){
					Preference preference = getPreferenceScreen().getPreference(i);
					initSummary(preference);
				}
			}
		}, 50);

		// Shared by all the helper setters below. Each helper looks up its preference and skips it
		// silently when the preference is absent.
		AndroidPropertyStore propertyStore = new AndroidPropertyStore(this, AndroidAppContext.getSharedPreferencesName(this));
		SharedStore sharedStore = AppContext.getInstance().getSharedStore();


		setWebServerPrefsParameters(propertyStore, sharedStore);
		setThermometerPrefsParameters(propertyStore, sharedStore);
		setExtraValuePrefParameters();
		setLocalConfigPrefParameters(propertyStore);
		setWebViewPrefsParameters(propertyStore, sharedStore);
		setDeviceOwnerPrefsParameters();
	}

	/**
	 * resultCode is ignored: the condition is checked again directly. setChecked persists the new
	 * state without calling the switch's change listener, so the checks in that listener are not
	 * run again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == OVERLAY_PERMISSION_REQUEST_CODE)
		{
			if (AndroidUtil.canDrawOverlay(this))
			{
				TwoStatePreference swPref = (TwoStatePreference) findPreference("startOnInactivity");
				swPref.setChecked(true);
			}

		} else if(requestCode == START_ACCESSIBILITY_SERVICE)
		{
			if (UserInteractionListenerService.isServiceRunning)
			{
				TwoStatePreference swPref = (TwoStatePreference) findPreference("startOnInactivity");
				swPref.setChecked(true);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause ties change handling to the foreground
		// period of this screen.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		// The work is posted 50 ms later on the UI thread instead of being done inside the
		// callback. findPreference may return null for keys that are not on this screen, and
		// updatePrefOnChange ignores null. Any Throwable is logged, so a failing side effect does
		// not crash the screen.
		getWindow().getDecorView().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {

					updatePrefOnChange(sharedPreferences, findPreference(key));
				}catch(Throwable th){
					AppContext.logger().wtf(this, "error updating preferences", th);
				}
			}
		}, 50);
	}

	/**
	 * Category children are handled recursively right away. Children of a nested PreferenceScreen
	 * are handled only when that screen is clicked, and the click listener returns false so the
	 * framework still opens the screen. A PreferenceScreen also goes through the title logic
	 * below.
	 */
	private void initSummary(Preference preference) {
		if (preference instanceof PreferenceCategory) {
			PreferenceCategory pCat = (PreferenceCategory) preference;
			for (int i = 0; i < pCat.getPreferenceCount(); i++) {
				initSummary(pCat.getPreference(i));
			}
		} else {
			if(preference instanceof PreferenceScreen){
				((PreferenceScreen)preference).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						PreferenceScreen pscreen = (PreferenceScreen)preference;
						for (int i = 0, c = pscreen.getPreferenceCount(); i < c; i++) {
							initSummary(pscreen.getPreference(i));
						}
						return false;
					}
				});
			}
			if(!preferenceTitles.containsKey(preference.getKey())){
				// Stores the title only the first time the key is seen. A later pass, for example
				// when a sub-screen opens, would otherwise store a title that already has a
				// suffix.
				preferenceTitles.put(preference.getKey(), preference.getTitle().toString());
			}
			if("manageConsoleEnable".equals(preference.getKey()) || "manageConsoleScreen".equals(preference.getKey())){
				// Passes true so that onContentChanged is not triggered while the screen is being
				// set up.
				updateManagedConsolePrefSummary(true);
			}else
			if("playerId".equals(preference.getKey())){
				// Player id and player name show the live value from the player info instead of
				// the stored preference, for example "Player ID: 42".
				preference.setTitle(getOriginTitle(preference) + ": " + AppContext.getInstance().getPlayerInfo().getPlayerId());
			}else
			if("playerName".equals(preference.getKey())){
				preference.setTitle(getOriginTitle(preference) + ": " + AppContext.getInstance().getPlayerInfo().getPlayerName());
			}else{
				updatePrefSummary(preference);
				// Preferences that report their dialog closing get their title refreshed on close,
				// even when no value was saved.
				if(preference instanceof IDialogClosablePreference){
					((IDialogClosablePreference)preference).setOnDialogCloseListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							updatePrefSummary(preference);
							return true;
						}
					});
				}
			}
		}

	}
	
	/**
	 * Returns the cached original title when there is one. Otherwise it caches and returns the
	 * current title, so the first call decides which title is treated as the original.
	 */
	private CharSequence getOriginTitle(Preference preference) {
		CharSequence originTitle = preferenceTitles.get(preference.getKey());
		if(originTitle==null){
			originTitle = preference.getTitle();
			preferenceTitles.put(preference.getKey(), originTitle.toString());
		}
		return originTitle;
	}

	/**
	 * Runs two separate chains in turn. The first refreshes titles or pushes values into the
	 * player info. The second applies runtime effects. One key can take part in both chains:
	 * "recordLogsEnabled" gets its title from the first chain's default branch and its logging
	 * toggle from the second.
	 */
	private void updatePrefOnChange(SharedPreferences sharedPreferences, Preference preference) {
		if(managedConsoleKeys == null){
			managedConsoleKeys = new HashSet<String>(Arrays.asList(new String[]{"manageConsoleEnable","manageConsoleUser","manageConsolePassword","manageConsolePort"}));
		}
		if(preference!=null){
			String key = preference.getKey();
			if(managedConsoleKeys.contains(key)){
				updateManagedConsolePrefSummary(false);
				boolean enabled = sharedPreferences.getBoolean("manageConsoleEnable", false);
				// The order matters here. updateManagedConsolePrefSummary may persist the switch
				// as false when the data is invalid, so reading the flag afterwards gives the
				// corrected value to enableManageConsole.
				appContext.enableManageConsole(enabled, true);
			}else
			if("playerId".equals(preference.getKey())){
				// Only warns the user; this handler does not restore the stored value.
				Toast.makeText(getApplicationContext(), "Player ID can not be changed, discarding", Toast.LENGTH_LONG).show();
			}else
			if("playerName".equals(preference.getKey())){
				String playerName = ((EditTextPreference)preference).getText();
				// The edited name is written into the player info, and the title is then built
				// from what the player info returns.
				AppContext.getInstance().getPlayerInfo().setPlayerName(playerName);
				preference.setTitle(getOriginTitle(preference) + ": " + AppContext.getInstance().getPlayerInfo().getPlayerName());
			}
			else if ("videoTransitionsMode".equals(key))
			{
				// The app context first resolves the new mode, so that an "auto" summary built in
				// updatePrefSummary can show the resolved mode.
				appContext.updateVideoTransitionMode();
					updatePrefSummary(preference);
			}
			else if ("videoLoopMode".equals(key))
			{
				appContext.updateVideoLoopMode();
				updatePrefSummary(preference);
			}
			else {
				updatePrefSummary(preference);
			}
			
			// Second chain: boolean toggles are read from the preferences file, with false as the
			// default when a key is missing.
			if("recordLogsEnabled".equals(key)){
				boolean enabled = sharedPreferences.getBoolean(key, false);
				appContext.enableLogRecording(enabled,true);
			}else
			if("restartKeepAlive".equals(key)){
				boolean enabled = sharedPreferences.getBoolean(key, false);
				appContext.enableRestartKeepAlive(enabled,true);
			}else
			if("keepScreenOn".equals(key)){
				boolean enabled = sharedPreferences.getBoolean(key, false);
				appContext.keepScreenOn(enabled);
			}else 
			if("logDebug".equals(key)){
				boolean enabled = sharedPreferences.getBoolean(key, false);
				appContext.getLogger().setDebug(enabled);
			}else
			if("logFilesCount".equals(key) || "logTotalSize".equals(key)){
				// Either log limit makes the logger read both settings again from the context.
				appContext.getLogger().updateFromContext(appContext);
			}else
			if("serverConfiguration".equals(key)){
				// The model held by the ServerPreference becomes the active profile in the env
				// conf.
				EnvProfileConf value = ((ServerPreference)preference).getModel();
				appContext.getEnvConf().setProfileConf(value);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void updatePrefSummary(Preference preference) {
		CharSequence originTitle = getOriginTitle(preference);
		if(originTitle != null){
			String summary = null;
			if (preference instanceof ListPreference){
				// getEntry is null when the stored value matches no entry, and then no suffix is
				// added.
				CharSequence s = ((ListPreference) preference).getEntry();
				if(s!=null){
					summary = s.toString();
				}
			} else if (preference instanceof EditTextPreference){
				summary = ((EditTextPreference) preference).getText();
			}else if (preference instanceof TwoStatePreference) {
				summary = ((TwoStatePreference) preference).isChecked()?"on":"off";
			}else if (preference instanceof ColorPreference) {
				summary = ((ColorPreference) preference).getColorLabel();
			}else if (preference instanceof MultiSelectListPreference) {
				MultiSelectListPreference lpreference = (MultiSelectListPreference) preference;
				// Maps each stored value to its display label. The code expects entries and
				// entryValues to be parallel arrays.
				Map<String,String> map = new HashMap<String, String>();
				CharSequence[] entries = lpreference.getEntries();
				CharSequence[] entryValues = lpreference.getEntryValues();
				for(int i=0; i < entryValues.length; i++){
					map.put(entryValues[i].toString(), entries[i].toString());
				}
				Set<String> values = lpreference.getValues();
				StringBuilder valueBuilder = new StringBuilder();
				if(values.size()>0){
					// At most five labels are shown. With 3 values, max_c goes 3→2→1→0, the loop
					// ends and the result is "a, b, c". With 7 values, max_c reaches -1 after the
					// fifth label, the loop breaks, and ", ... " is added because 7 > 5. With
					// exactly 5 values, all five are shown and no ellipsis is added. Labels follow
					// the set's iteration order.
					int max_c = Math.min(values.size(), 4);
					boolean sep = false;
					for(String s : values){
						if(!sep){
							sep = true;
						}else{
							valueBuilder.append(", ");
						}
						valueBuilder.append(map.get(s));
						if(--max_c<0){
							break;
						}
					}
					if(max_c < 0 && values.size() > 5){
						valueBuilder.append(", ... ");
					}
					summary = valueBuilder.toString();
				}
			} else if (preference instanceof HourSchedulePreference) {
				HourSchedulePreference lpreference = (HourSchedulePreference) preference;
				Map<String,String> map = new HashMap<String, String>();
				CharSequence[] entries = lpreference.getEntries();
				CharSequence[] entryValues = lpreference.getEntryValues();
				for(int i=0; i < entryValues.length; i++){
					map.put(entryValues[i].toString(), entries[i].toString());
				}
				Set<String> values = lpreference.getValues();
				// An empty schedule is replaced by a single "00:30" entry. It is saved through
				// setValues and then read back from the preference.
				if(values.isEmpty()){
					values = new HashSet<String>(1);
					values.add("00:30");
					lpreference.setValues(values);
					values = lpreference.getValues();
				}
				StringBuilder valueBuilder = new StringBuilder();
				if(values.size()>0){
					// Sorting with a TreeSet puts "HH:MM" strings in time order when they are
					// zero-padded. For example, {"13:00","09:30"} is listed as 09:30 then 13:00.
					// The same limit of five labels as above applies.
					Set<String> values_ = new TreeSet<String>(values);
					int max_c = Math.min(values_.size(), 4);
					boolean sep = false;
					for(String s : values_){
						if(!sep){
							sep = true;
						}else{
							valueBuilder.append(", ");
						}
						valueBuilder.append(map.get(s));
						if(--max_c<0){
							break;
						}
					}
					if(max_c < 0 && values_.size() > 5){
						valueBuilder.append(", ... ");
					}
					summary = valueBuilder.toString();
				}
			} else if (preference instanceof ILabeledPreference) {
				// Custom preference types give their own label; a ServerPreference shows its
				// model's preferenceValue.
				summary = ((ILabeledPreference)preference).getValueLabel();
			}else if (preference instanceof ServerPreference) {
				summary = ((ServerPreference)preference).getModel().preferenceValue;
			}
			
			if("syncFrequency".equals(preference.getKey())){
				// Shows the screen update interval in minutes with up to two decimals: 90000 ms
				// gives 1.5 and 60000 ms gives 1.
				DecimalFormat f = new DecimalFormat();
				f.setMaximumFractionDigits(2);
				summary = f.format(AppContext.getInstance().getScreenUpdateInterval()/60000f);
			}else if("startOnInactivityInterval".equals(preference.getKey())){
				// Shown in whole seconds: 45000 ms gives "45", because integer division drops any
				// remainder.
				summary = Long.toString(AppContext.getInstance().getSharedStore().getStartOnInactivityInterval()/1000);
			}
			else if ("videoTransitionsMode".equals(preference.getKey())){
					// For AUTO, or when no entry matches, the mode resolved by the app context is
					// shown. The enum name is lowercased, underscores become spaces and the first
					// letter is capitalised, so a name such as ABC_DEF gives "Auto : Abc def".
					if(summary == null || SharedStore.AUTO.equals(((ListPreference)preference).getValue())){
						StringBuilder sb = new StringBuilder();
						sb.append(AndroidAppContext.getInstance().getVideoTransitionMode().toString().toLowerCase(Locale.getDefault()).replace('_', ' '));
						sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
						sb.insert(0, "Auto : ");
						summary = sb.toString();
					}
					else {
						// Otherwise the label is cut before the first '-' unless the dash is at
						// position 0. "Fade - slow" becomes "Fade ", keeping the trailing space.
						int idx = summary.indexOf('-');
						if (idx > 0)
							summary = summary.substring(0, idx);
					}
			}
			else if ("videoLoopMode".equals(preference.getKey())){
					if(summary == null || SharedStore.AUTO.equals(((ListPreference)preference).getValue())){
						StringBuilder sb = new StringBuilder();
						// Underscores become '/', and both the first letter and the letter after
						// the first '/' are capitalised, so ABC_DEF gives "Auto : Abc/Def".
						// Without a '/', indexOf returns -1, index becomes 0 and only the first
						// letter is capitalised.
						String mode = AndroidAppContext.getInstance().getVideoLoopMode().toString().toLowerCase(Locale.getDefault()).replace('_', '/');
						sb.append(mode);
						// capitalize the letter following '/'
						int index = mode.indexOf('/') + 1;
						if (index > 0)
							sb.setCharAt(index, Character.toUpperCase(sb.charAt(index)));
						sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
						sb.insert(0, "Auto : ");
						summary = sb.toString();
					}
					else {
						int idx = summary.indexOf('-');
						if (idx > 0)
							summary = summary.substring(0, idx);
					}
			}

			// The suffix is always added to the original title, never to the current one, so
			// repeated calls give the same result.
			if(summary != null){
				preference.setTitle(originTitle + " (" + summary+ ")");
			}else{
				preference.setTitle(originTitle);
			}
		}
	}


	/**
	 * Checks the console settings when the switch is on. User and password must be non-empty, and
	 * the port text must parse into 1024..49151, otherwise the default port is used. For example,
	 * "80" or "abc" falls back to the default, while "8080" is kept. The switch is then set to the
	 * result, and the titles show the state, the user, a masked password and the URL.
	 */
	private void updateManagedConsolePrefSummary(boolean updateContent) {
		PreferenceScreen pa = (PreferenceScreen) getPreferenceScreen().findPreference("manageConsoleScreen");
		TwoStatePreference enablePreference = (TwoStatePreference) pa.findPreference("manageConsoleEnable");
		EditTextPreference userPref = (EditTextPreference) pa.findPreference("manageConsoleUser");
		EditTextPreference passwordPref = (EditTextPreference) pa.findPreference("manageConsolePassword");
		EditTextPreference portPref = (EditTextPreference) pa.findPreference("manageConsolePort");
		
		CharSequence originTitle = getOriginTitle(pa);
		CharSequence originUserTitle = getOriginTitle(userPref);
		CharSequence originPasswordTitle = getOriginTitle(passwordPref);
		CharSequence newTitle = null, newUserTitle = originUserTitle, newPasswordTitle = originPasswordTitle;
		boolean enabled = false;
		
		if(!enablePreference.isChecked()){
			newTitle = originTitle + " (off)";
		}else{
			boolean userEmpty = userPref.getText().isEmpty();
			boolean passwordEmpty = passwordPref.getText().isEmpty();
			
			if(userEmpty){
				// A missing user takes precedence in the screen title and in the toast. When both
				// values are missing, only the user toast is shown, while the password title still
				// gets its own marker.
				newTitle = originTitle + " (off, missing user!)";
				newUserTitle = originUserTitle + " (missing user!)";
				Toast.makeText(getApplicationContext(), "Please enter user", Toast.LENGTH_LONG).show();
			}else{
				newUserTitle = originUserTitle + " (" + userPref.getText() + ")";
			}
			if(passwordEmpty){
				newPasswordTitle = originPasswordTitle + " (missing password!)";
				if(!userEmpty){
					newTitle = originTitle + " (off, missing password!)";
					Toast.makeText(getApplicationContext(), "Please enter password", Toast.LENGTH_LONG).show();
				}
			}else{
				newPasswordTitle = originPasswordTitle + " (****)";
			}
			// The port is fixed before the URL is built, and the corrected text is written back
			// into the port field.
			int port=-1;
			try{
			  port = Integer.parseInt(portPref.getText());
			  if(port < 1024 || port > 49151) throw new RuntimeException();
			}catch(Exception e){
				Toast.makeText(getApplicationContext(), "Invalid port value '" + portPref.getText() + "', should be 1025..49151. Using default " + SharedStore.PREF_MANAGE_CONSOLE_DEFPORT, Toast.LENGTH_LONG).show();
				port = SharedStore.PREF_MANAGE_CONSOLE_DEFPORT;
			}
			if(port>0){
				portPref.setText(Integer.toString(port));
				// Uses the local IP's host name when an address is found, and the placeholder
				// "devicehost" otherwise.
				String host = NetworkUtil.instance().getLocalIpAddress().first;
				if(!host.isEmpty()){
					host = NetworkUtil.instance().getHostName(host);
				}else{
					host = "devicehost";
				}
				portPref.setTitle(getOriginTitle(portPref) + " (http://" + host + ":" + port + ")");
			}
			
			
			// When user or password is missing, newTitle keeps the "(off, missing …)" text set
			// above.
			if(!userEmpty && !passwordEmpty){
				if(port>0){
					newTitle = originTitle + " (on)";
					enabled = true;
				}else{
					newTitle = originTitle + " (off, can't bind to port)";
					enabled = false;
				}
			}else{
				enabled = false;
			}
			
			
			// disable when its not available
			enablePreference.setChecked(enabled);
		}
		
		// When the switch is off, newTitle is just "(off)" and the user and password titles go
		// back to their originals.
		pa.setTitle(newTitle);
		userPref.setTitle(newUserTitle);
		passwordPref.setTitle(newPasswordTitle);

		// force redraw / update
		if(!updateContent){
			// Forces a redraw only when called from a change event; the setup pass skips it.
			onContentChanged();
		}
		
		if(enabled){
			// Writes all four values with a synchronous commit, but only when the console ended up
			// enabled. The port value is the corrected text.
			SharedPreferences.Editor edit = pa.getSharedPreferences().edit();
			edit.putBoolean("manageConsoleEnable", enabled);
			edit.putString("manageConsoleUser", userPref.getText());
			edit.putString("manageConsolePassword", passwordPref.getText());
			edit.putString("manageConsolePort", portPref.getText());
			edit.commit();
		}
	}
	
	/**
	 * Shows a progress dialog that cannot be cancelled, moves the cache on a worker thread, and
	 * reports the result on the UI thread. Errors are passed through the exception field instead
	 * of being thrown.
	 */
	private class MoveCacheTask extends AsyncTask<String, Void, Void>{
		
		ProgressDialog progress = new ProgressDialog(SettingsActivity.this);
		
		@Override
		protected void onPreExecute() {
			progress.setTitle("Moving");
			progress.setMessage("Wait while moving old cache files to the new location...");
			progress.setCancelable(false);
			progress.show();
		}
		
		@Override
		protected Void doInBackground(String... params) {
			try {
				// Expects exactly one argument: the new cache location value chosen in the
				// preference.
				if(params.length!=1){
					throw new RuntimeException("params size should be exactly 1");
				}
				String value = params[0];
				IAndroidAppContext context = AndroidAppContext.getInstance();
				// The directory is moved first and the value is stored only after that, with
				// commit. If the move throws, the preference keeps its old location.
				context.getCacheManager().moveCacheDir(context.getCacheDirectory(value));
				SharedPreferences.Editor edit = getPreferenceManager().getSharedPreferences().edit();
				edit.putString("cacheLocation", value);
				edit.commit();
			} catch (Throwable e) {
				exception = e;
			}
			return null;
		}
		
		/**
		 * Set only in doInBackground and read in onPostExecute, after the work has finished.
		 */
		Throwable exception = null;
		
	    protected void onPostExecute(Void result) {
	    	progress.dismiss();
			if (exception != null) {
				Toast.makeText(SettingsActivity.this, "Failed to move cache directory: " + exception.getMessage(), Toast.LENGTH_LONG).show();
			} else {
				((CacheLocationPreference) findPreference("cacheLocation")).onSetInitialValue(true, null);
			}
	    }
	}

	/**
	 * Static so that other activities can also start a bug report. The callback sends the
	 * resulting zip file as an extra to BugReportActivity.
	 */
	public static void createDebugInfoZip(final Activity activity, View rootView) {
		DebugInfoUtil.getDebugInfoZip(new ViewBridge(rootView), new DebugInfoUtil.ZipCallback() {
			
			@Override
			public void act(File zip) throws Exception {
				Intent intent = new Intent(activity, BugReportActivity.class);
				intent.putExtra(BugReportActivity.EXTRA_ZIP, zip);
				activity.startActivity(intent);
			}
		});
    }


	private void setWebServerPrefsParameters(AndroidPropertyStore propertyStore,  SharedStore sharedStore) {
		// The web server client comes from the application services and is shared by the switch
		// and port listeners.
		IEvbetiaWebServerServiceClient client = AndroidAppContext.getInstance().getApplicationServices().getWebServerServiceClient();

		setWebServerPrefIpParameters();
		setWebServerPrefSwitchChangeListener(this, propertyStore, sharedStore, client);
		setWebServerPrefPortChangeListener(this, propertyStore, sharedStore, client);
		setWebServerPrefCounterChangeListener(propertyStore, sharedStore);
		setWebServerPrefCounterGoParamChangeListener(propertyStore, sharedStore);
		setWebServerPrefCounterStopParamChangeListener(propertyStore, sharedStore);
		setWebServerPrefCounterParamChangeListener(propertyStore, sharedStore);
		setWebServerPrefUseLocalPropertiesSwitchChangeListener(propertyStore, sharedStore);
	}

	/**
	 * Shows the player's current address info as the summary and is refreshed only when the screen
	 * is created.
	 */
	private void setWebServerPrefIpParameters() {
		String webServerIpKey = getString(R.string.pref_web_server_ip_key);
		Preference prefIP = findPreference(webServerIpKey);

		if (prefIP != null)
		{
			String addressInfo = AppContext.getInstance().getPlayerInfo().getAddressInfo();
			prefIP.setSummary(addressInfo);
		}
	}

	private void setWebServerPrefSwitchChangeListener(SettingsActivity activity, AndroidPropertyStore propertyStore,
													  SharedStore sharedStore, IEvbetiaWebServerServiceClient client)
	{
		String webServerSwitchKey = getString(R.string.pref_web_server_switch_key);
		SwitchPreference webServerSwitch = (SwitchPreference) findPreference(webServerSwitchKey);

		if (webServerSwitch != null)
		{
			// The switch starts from the shared store's value. A change is first written to the
			// property store and then acted on.
			boolean prefWebServerEnabled = sharedStore.getPrefWebServerEnabled();
			webServerSwitch.setChecked(prefWebServerEnabled);

			webServerSwitch.setOnPreferenceChangeListener((preference, newValue) ->
			{
				if (!(newValue instanceof Boolean))
				{
					return false;
				}

				Boolean newBooleanValue = (Boolean) newValue;
				propertyStore.putBoolean("webServerDefaultEnabled", newBooleanValue);

				if (newBooleanValue)
				{
					// The port comes from the property store, falling back to the shared store's
					// web server port.
					int port = propertyStore.getInt("webServerDefaultPort", AppContext.getInstance().getSharedStore().getPrefWebServerPort());
					client.startWebServerService(activity, port);
				}
				else
				{
					client.stopWebServerService(activity);

					// Turning the server off also turns off the local-properties switch and stores
					// false for it.
					setWebServerPrefDefaultState(propertyStore);
				}

				return true;
			});
		}
	}

	private void setWebServerPrefPortChangeListener(SettingsActivity activity, AndroidPropertyStore propertyStore,
													SharedStore sharedStore, IEvbetiaWebServerServiceClient client)
	{
		String webServerPortKey = getString(R.string.pref_web_server_port_key);
		EditTextPreference webServerPortPref = (EditTextPreference) findPreference(webServerPortKey);

		if (webServerPortPref != null)
		{
			int prefWebServerPort = sharedStore.getPrefWebServerPort();
			webServerPortPref.setText(String.valueOf(prefWebServerPort));

			webServerPortPref.setOnPreferenceChangeListener((preference, newValue) ->
			{
				try
				{
					int intValue = Integer.parseInt((String) newValue);
					// Values from 0 to 65535 are accepted. For example, "70000" is rejected with a
					// warning and "abc" is rejected through the parse error. A rejection returns
					// false, so the field keeps its old text.
					if (intValue < 0 || intValue > 65535)
					{
						AppContext.logger().warn(TAG, "incorrect port number");
						return false;
					}

					propertyStore.putInt("webServerDefaultPort", intValue);

					// An accepted port is stored and the web server is restarted on it straight
					// away.
					client.restartWebServer(activity, intValue);
				}
				catch (NumberFormatException e)
				{
					appContext.getLogger().error(TAG, "web server port parse error", e);
					return false;
				}

				return true;
			});
		}
	}

	private void setWebServerPrefCounterChangeListener(AndroidPropertyStore propertyStore, SharedStore sharedStore)
	{
		String webServerCounterKey = getString(R.string.pref_web_server_counter_key);
		EditTextPreference webServerCounterPref = (EditTextPreference) findPreference(webServerCounterKey);

		if (webServerCounterPref != null)
		{
			int prefWebServerCounter = sharedStore.getPrefWebServerCounter();
			webServerCounterPref.setText(String.valueOf(prefWebServerCounter));

			webServerCounterPref.setOnPreferenceChangeListener((preference, newValue) ->
			{
				try
				{
					int intValue = Integer.parseInt((String) newValue);
					// Any int is accepted and stored, including zero and negative values.
					propertyStore.putInt("webServerDefaultCounter", intValue);
				}
				catch (NumberFormatException e)
				{
					appContext.getLogger().error(TAG, "web server counter parse error", e);
					return false;
				}

				return true;
			});
		}
	}

	private void setWebServerPrefCounterGoParamChangeListener(AndroidPropertyStore propertyStore, SharedStore sharedStore)
	{
		String counterGoParamKey = getString(R.string.pref_web_server_counter_go_param_key);
		EditTextPreference counterGoParamPref = (EditTextPreference) findPreference(counterGoParamKey);

		if (counterGoParamPref != null)
		{
			String counterGoParam = sharedStore.getPrefWebServerCounterGoParam();
			counterGoParamPref.setText(counterGoParam);

			counterGoParamPref.setOnPreferenceChangeListener((preference, newValue) ->
			{
				// The go, stop and counter parameter strings are stored exactly as entered,
				// including empty strings, with no validation.
				propertyStore.putString("webServerCounterGoParam", (String) newValue);

				return true;
			});
		}
	}

	private void setWebServerPrefCounterStopParamChangeListener(AndroidPropertyStore propertyStore, SharedStore sharedStore)
	{
		String counterStopParamKey = getString(R.string.pref_web_server_counter_stop_param_key);
		EditTextPreference counterStopParamPref = (EditTextPreference) findPreference(counterStopParamKey);

		if (counterStopParamPref != null)
		{
			String counterStopParam = sharedStore.getPrefWebServerCounterStopParam();
			counterStopParamPref.setText(counterStopParam);

			counterStopParamPref.setOnPreferenceChangeListener((preference, newValue) ->
			{
				propertyStore.putString("webServerCounterStopParam", (String) newValue);

				return true;
			});
		}
	}

	private void setWebServerPrefCounterParamChangeListener(AndroidPropertyStore propertyStore, SharedStore sharedStore)
	{
		String counterParamKey = getString(R.string.pref_web_server_counter_param_key);
		EditTextPreference counterParamPref = (EditTextPreference) findPreference(counterParamKey);

		if (counterParamPref != null)
		{
			String counterParam = sharedStore.getPrefWebServerCounterParam();
			counterParamPref.setText(counterParam);

			counterParamPref.setOnPreferenceChangeListener((preference, newValue) ->
			{
				propertyStore.putString("webServerCounterParam", (String) newValue);

				return true;
			});
		}
	}

	private void setWebServerPrefUseLocalPropertiesSwitchChangeListener(AndroidPropertyStore propertyStore, SharedStore sharedStore)
	{
		String webServerUseLocalPropertiesKey = getString(R.string.pref_web_server_use_local_properties_key);
		SwitchPreference webServerUseLocalPropertiesPref = (SwitchPreference) findPreference(webServerUseLocalPropertiesKey);

		if (webServerUseLocalPropertiesPref != null)
		{
			// The switch starts from the shared store's value. A change is only written to the
			// property store; nothing else reacts here.
			boolean prefUseLocalPropertiesEnabled = sharedStore.getPrefWebServerUseLocalPropertiesDefaultEnabled();
			webServerUseLocalPropertiesPref.setChecked(prefUseLocalPropertiesEnabled);

			webServerUseLocalPropertiesPref.setOnPreferenceChangeListener((preference, newValue) ->
			{
				if (!(newValue instanceof Boolean))
				{
					return false;
				}

				Boolean newBooleanValue = (Boolean) newValue;
				propertyStore.putBoolean("webServerUseLocalPropertiesDefaultEnabled", newBooleanValue);

				return true;
			});
		}
	}

	/**
	 * setChecked does not call the switch's change listener, so the property store is written
	 * explicitly to keep both in step.
	 */
	private void setWebServerPrefDefaultState(AndroidPropertyStore propertyStore)
	{
		String webServerUseLocalPropertiesKey = getString(R.string.pref_web_server_use_local_properties_key);
		SwitchPreference webServerUseLocalPropertiesPref = (SwitchPreference) findPreference(webServerUseLocalPropertiesKey);

		if (webServerUseLocalPropertiesPref != null)
		{
			webServerUseLocalPropertiesPref.setChecked(false);
			propertyStore.putBoolean("webServerUseLocalPropertiesDefaultEnabled", false);
		}
	}

	/**
	 * Each thermometer setting starts from the shared store, and each accepted change is written
	 * into the property store.
	 */
	private void setThermometerPrefsParameters(AndroidPropertyStore propertyStore, SharedStore sharedStore) {
		setThermometerPrefSwitchChangeListener(propertyStore, sharedStore);
		setThermometerPrefEventPrefixChangeListener(propertyStore, sharedStore);
		setThermometerPrefFeverThresholdChangeListener(propertyStore, sharedStore);
		setThermometerPrefReadingThresholdChangeListener(propertyStore, sharedStore);
		setThermometerPrefEventsPauseChangeListener(propertyStore, sharedStore);
	}

	private void setThermometerPrefSwitchChangeListener(AndroidPropertyStore propertyStore, SharedStore sharedStore) {
		String thermometerSwitchKey = getString(R.string.pref_thermometer_switch_key);
		SwitchPreference thermometerSwitch = (SwitchPreference) findPreference(thermometerSwitchKey);

		if (thermometerSwitch != null)
		{
			boolean enabled = sharedStore.getPrefThermometerEventsEnabled();
			thermometerSwitch.setChecked(enabled);

			thermometerSwitch.setOnPreferenceChangeListener((preference, newValue) ->
			{
				if (!(newValue instanceof Boolean))
				{
					return false;
				}

				Boolean newBooleanValue = (Boolean) newValue;
				propertyStore.putBoolean("thermometerEventsIntegrationDefaultEnabled", newBooleanValue);

				return true;
			});
		}
	}

	/**
	 * The prefix is stored exactly as entered.
	 */
	private void setThermometerPrefEventPrefixChangeListener(AndroidPropertyStore propertyStore, SharedStore sharedStore)
	{
		String thermometerPrefixKey = getString(R.string.pref_thermometer_prefix_key);
		EditTextPreference thermometerPrefix = (EditTextPreference) findPreference(thermometerPrefixKey);

		if (thermometerPrefix != null)
		{
			String prefix = sharedStore.getPrefThermometerEventsPrefix();
			thermometerPrefix.setText(prefix);

			thermometerPrefix.setOnPreferenceChangeListener((preference, newValue) ->
			{
				propertyStore.putString("thermometerEventsPrefix", (String) newValue);

				return true;
			});
		}
	}

	private void setThermometerPrefFeverThresholdChangeListener(AndroidPropertyStore propertyStore, SharedStore sharedStore)
	{
		String thermometerFeverThresholdKey = getString(R.string.pref_thermometer_fever_threshold_key);
		EditTextPreference thermometerFeverThreshold = (EditTextPreference) findPreference(thermometerFeverThresholdKey);

		if (thermometerFeverThreshold != null)
		{
			float prefFeverThreshold = sharedStore.getPrefThermometerEventsFeverThreshold();
			// The starting text comes from String.valueOf(float), so a threshold of 37 is shown as
			// "37.0".
			thermometerFeverThreshold.setText(String.valueOf(prefFeverThreshold));

			thermometerFeverThreshold.setOnPreferenceChangeListener((preference, newValue) ->
			{
				try
				{
					// Anything Float.parseFloat accepts is stored, for example "37.5". Text that
					// does not parse is logged and rejected.
					float floatValue = Float.parseFloat((String) newValue);
					propertyStore.putFloat("feverThermometerThreshold", floatValue);
				}
				catch (NumberFormatException e)
				{
					appContext.getLogger().error(TAG, "thermometer fever threshold parse error", e);
					return false;
				}

				return true;
			});
		}
	}

	private void setThermometerPrefReadingThresholdChangeListener(AndroidPropertyStore propertyStore, SharedStore sharedStore)
	{
		String thermometerReadingThresholdKey = getString(R.string.pref_thermometer_reading_threshold_key);
		EditTextPreference thermometerReadingThreshold = (EditTextPreference) findPreference(thermometerReadingThresholdKey);

		if (thermometerReadingThreshold != null)
		{
			float prefReadingThreshold = sharedStore.getPrefThermometerEventsReadingThreshold();
			thermometerReadingThreshold.setText(String.valueOf(prefReadingThreshold));

			thermometerReadingThreshold.setOnPreferenceChangeListener((preference, newValue) ->
			{
				try
				{
					float floatValue = Float.parseFloat((String) newValue);
					propertyStore.putFloat("readingThermometerThreshold", floatValue);
				}
				catch (NumberFormatException e)
				{
					appContext.getLogger().error(TAG, "thermometer reading threshold parse error", e);
					return false;
				}

				return true;
			});
		}
	}

	private void setThermometerPrefEventsPauseChangeListener(AndroidPropertyStore propertyStore, SharedStore sharedStore)
	{
		String thermometerEventsPauseKey = getString(R.string.pref_thermometer_events_pause_key);
		EditTextPreference thermometerEventsPause = (EditTextPreference) findPreference(thermometerEventsPauseKey);

		if (thermometerEventsPause != null)
		{
			int prefPause = sharedStore.getPrefThermometerEventsPause();
			thermometerEventsPause.setText(String.valueOf(prefPause));

			thermometerEventsPause.setOnPreferenceChangeListener((preference, newValue) ->
			{
				try
				{
					// The pause must be an int; it is stored with no range check.
					int intValue = Integer.parseInt((String) newValue);
					propertyStore.putInt("thermometerEventsPause", intValue);
				}
				catch (NumberFormatException e)
				{
					appContext.getLogger().error(TAG, "thermometer events pause parse error", e);
					return false;
				}

				return true;
			});
		}
	}

	private void setExtraValuePrefParameters()
	{
		String prefKey = getString(R.string.pref_extra_info_key);
		Preference extraInfoPref = findPreference(prefKey);

		if (extraInfoPref != null)
		{
			extraInfoPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					// The click opens SettingsExtraValueActivity, which edits the extra info
					// value.
					Intent intent = SettingsExtraValueActivity.newIntent(SettingsActivity.this);
					startActivity(intent);
					return true;
				}
			});
		}
	}

	private void setLocalConfigPrefParameters(AndroidPropertyStore appStore)
	{
		String prefKey = getString(R.string.pref_local_config_key);
		Preference localConfigPref = findPreference(prefKey);

		if (localConfigPref != null)
		{
			SharedStore store = AppContext.getInstance().getSharedStore();
			// The storage root is used both to open the dialog and to turn the chosen absolute
			// path into a path relative to that root.
			String externalSdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();

			localConfigPref.setSummary(getLocalConfigSummary(store));
			localConfigPref.setOnPreferenceClickListener((view) ->
			{
				SimpleFileDialog simpleFileDialog = new SimpleFileDialog(SettingsActivity.this, "FolderChoose", (chosenPath) ->
				{
					// Keeps the part after the last occurrence of the storage root and appends
					// "/". For example, "/storage/emulated/0/evbetia/cfg" under root
					// "/storage/emulated/0" gives "/evbetia/cfg/".
					String relativePath = chosenPath.substring(chosenPath.lastIndexOf(externalSdCardPath) + externalSdCardPath.length()) + "/";

					appStore.putString("localConfigPath", relativePath);
					// The summary is rebuilt from the shared store after the property store write,
					// instead of from the chosen path.
					localConfigPref.setSummary(getLocalConfigSummary(store));
				});

				// The dialog opens at the storage root joined with the stored relative path.
				simpleFileDialog.chooseFileOrDirectory(externalSdCardPath + store.getLocalConfigPath());

				return true;
			});
		}
	}

	/**
	 * Returns the stored path unchanged when it is empty or lacks that segment.
	 */
	private String getLocalConfigSummary(SharedStore store)
	{
		String localConfigPath = store.getLocalConfigPath();
		// Removes every "/evbetia" from the displayed path, so "/evbetia/cfg/" shows as "/cfg/".
		return (!TextUtils.isEmpty(localConfigPath) && localConfigPath.contains("/evbetia")) ? localConfigPath.replace("/evbetia", "") : localConfigPath;
	}

	private void setDeviceOwnerPrefsParameters()
	{
		// This key is a literal string in the code rather than a string resource.
		String key = "pref_delete_device_owner_key";
		Preference deviceOwnerPref = findPreference(key);

		if (deviceOwnerPref != null)
		{
			deviceOwnerPref.setOnPreferenceClickListener((view) ->
			{
				// Runs only on API level 24 and above. Older systems get a toast and the click
				// reports false.
				if (Build.VERSION.SDK_INT > 23)
				{
					try
					{
						DevicePolicyManager myDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

						if (myDevicePolicyManager != null)
						{
							// clearDeviceOwnerApp throws a runtime exception when this package is
							// not the device owner. That case is caught below, shown as a toast
							// and logged as a warning.
							myDevicePolicyManager.clearDeviceOwnerApp(this.getPackageName());
							Toast.makeText(this, "device owner deleted", Toast.LENGTH_LONG).show();
							return true;
						}
					}
					catch (RuntimeException e)
					{
						Toast.makeText(this, "player not a device owner, cancelling", Toast.LENGTH_LONG).show();
						AppContext.logger().warn(TAG, "player not a device owner: ", e);
					}
				}
				else
				{
					Toast.makeText(this, "Android OS is too old, cancelling", Toast.LENGTH_LONG).show();
				}

				return false;
			});
		}
	}

	private void setWebViewPrefsParameters(AndroidPropertyStore propertyStore, SharedStore sharedStore)
	{
		// Both web view settings are stored through the property store.
		setWebViewPrefTrustAllSsl(propertyStore, sharedStore);
		setWebViewPrefCustomUserAgent(propertyStore);
	}

	private void setWebViewPrefTrustAllSsl(AndroidPropertyStore propertyStore, SharedStore sharedStore)
	{
		String key = getString(R.string.pref_webview_trust_ssl_key);
		SwitchPreference switchPreference = (SwitchPreference) findPreference(key);

		if (switchPreference != null)
		{
			// The switch starts from the shared store. Only Boolean values are stored, and
			// anything else is rejected.
			boolean currentState = sharedStore.getPrefWebViewTrustAllSSL();
			switchPreference.setChecked(currentState);

			switchPreference.setOnPreferenceChangeListener((preference, newValue) ->
			{
				if (!(newValue instanceof Boolean))
				{
					return false;
				}

				Boolean value = (Boolean) newValue;
				propertyStore.putBoolean("webviewTrustAllSSL", value);

				return true;
			});
		}
	}

	private void setWebViewPrefCustomUserAgent(AndroidPropertyStore propertyStore)
	{
		String key = "pref_webview_custom_user_agent_key";
		EditTextPreference webViewCustomUserAgentPref = (EditTextPreference) findPreference(key);

		if (webViewCustomUserAgentPref != null)
		{
			// The summary is set only after a change, reading "Custom User Agent" or "Default User
			// Agent". An empty string is stored as entered and counts as default.
			webViewCustomUserAgentPref.setOnPreferenceChangeListener((preference, newValue) ->
			{
				String customUserAgent = (String) newValue;
				propertyStore.putString("webviewCustomUserAgent", customUserAgent);

				if (!TextUtils.isEmpty(customUserAgent))
				{
					webViewCustomUserAgentPref.setSummary("Custom User Agent");
				}
				else
				{
					webViewCustomUserAgentPref.setSummary("Default User Agent");
				}

				return true;
			});
		}
	}
}
