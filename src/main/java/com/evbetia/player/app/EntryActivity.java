/*
 * Runs the player's start screen, where the user sets a screen key, the auto-start and
 * forced-notification options and an optional content-parameters key, and then launches
 * ViewerActivity. The key is typed into a text field or, when a user is logged in, picked from a
 * list fetched into a popup. onCreate wires the views, applies settings passed in the intent extra
 * "player.preferences", reads the local config and may start playback at once after a fast
 * restart, an upgrade restart or with auto-start enabled. onResume rebinds the user and content
 * services through initLogin. Chosen values are written to SharedStore and the user profile
 * properties, which initLogin reads back to rebuild the key label.
 */
package com.evbetia.player.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Process;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IDependenciesProvider;
import com.evbetia.player.app.data.models.LocalConfig;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.service.AbstractHttpService;
import com.evbetia.player.app.service.IServiceResultListener;
import com.evbetia.player.app.service.content.AppContentService;
import com.evbetia.player.app.service.content.ScreenEntity;
import com.evbetia.player.app.service.user.UserService;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.app.widgets.LocalConfigurationManager;
import com.evbetia.player.app.widgets.LoginBox;
import com.evbetia.player.util.CollectionsUtil;
import com.quicksign.android.player.R;

import de.akquinet.android.androlog.Log;

import java.io.StringReader;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class EntryActivity extends Activity {


	/**
	 * When the launching intent carries this action and no fast restart is pending, onCreate skips
	 * playback even if auto-start or an upgrade restart asks for it.
	 */
	public static final String ACTION_SHOW_NO_AUTOSTART = "view.noautostart";
	/**
	 * Cleared the first time onCreate takes the auto-start branch; the auto-start setting only
	 * counts while it is still true.
	 */
	private boolean firstStart = true;

	private EditText etScreenKey;
	private EditText etScreenKeyLabel;
	private ImageView logoImage;
	
	/**
	 * Both popup fields are non-null only while the screen-list popup is open; every dismiss path
	 * sets both back to null, and showSelectScreenPopup uses a non-null popup to mean "close it".
	 */
	private LinearLayout selectScreenView;
	private PopupWindow selectScreenPopup;

	/**
	 * Only one of these two panes is visible at a time: the input pane holds the editable
	 * etScreenKey, the select pane holds the read-only label and the choose button. startKeyEdit
	 * and endKeyEdit swap them.
	 */
	private ViewGroup screenKeyInputPane;
	private ViewGroup screenKeySelectPane;

	private Button btChooseScreen;
	private Button btOk;

	private LoginBox loginBox;
	/**
	 * Assigned in initLogin, so both services stay null until the first onResume.
	 */
	UserService userService;
	AppContentService contentService;
	/**
	 * Screen picked from the list, or rebuilt from profile properties in initLogin; endKeyEdit
	 * keeps its named label while the typed key still matches its key.
	 */
	ScreenEntity lastSelectedScreen;

	private EditText etParamKey; // content params key
	/**
	 * Set in onResume; onPause saves the param key only while this is true.
	 */
	private boolean isParamKeyVisible;


	/**
	 * Registered just before each listScreens call. Both callbacks unregister it first, so one
	 * request fills the popup at most once, and both replace the loading views in
	 * selectScreenView.
	 */
	IServiceResultListener<List<ScreenEntity>> screenListListener = new IServiceResultListener<List<ScreenEntity>>() {
		@Override
		public void onResult(AbstractHttpService.AsyncRequestToken requestToken, final List<ScreenEntity> result) {
			contentService.getScreenListListeners().removeListener(screenListListener);
			selectScreenView.removeAllViews();
			final ListView lvScreens = new ListView(selectScreenView.getContext());
			lvScreens.setAdapter(new ArrayAdapter<>(selectScreenView.getContext(), R.layout.white_listviewitem, result));
			lvScreens.setBackgroundColor(Color.WHITE);
			lvScreens.setCacheColorHint(Color.WHITE);
			
			// Preselects the row whose key equals the current text. With keys [a, b, c] and text
			// "b", selPos becomes 1; with no match it stays -1 and no row is selected.
			String currentKey = etScreenKey.getText().toString(); 
			int selPos=-1;
			for(int i=0; i<result.size();i++) {
				if(currentKey.equals(result.get(i).key)) {
					selPos=i;
					break;
				}
			}

			lvScreens.setFocusable(true);
			lvScreens.setClickable(true);
			lvScreens.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lvScreens.setSelected(true);
			if(selPos>=0) {
				lvScreens.setSelection(selPos);
			}
			lvScreens.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					// A pick stores the screen through setSelectedScreen and closes the popup.
					if(i>=0) {
						setSelectedScreen(result.get(i));
						dismissSelectScreenPopup();
					}
				}
			});
			selectScreenView.addView(lvScreens);
		}

		// Also called directly by showSelectScreenPopup, with a null token, when listScreens
		// throws. The popup stays open and shows the message in red instead of the list.
		@Override
		public void onError(AbstractHttpService.AsyncRequestToken requestToken, Exception e, String errorMessage) {
			final ILogger l = getAppContext().getLogger();
			if(l.isDebug(this)) {
				l.debug(this, errorMessage, e);
			}
			contentService.getScreenListListeners().removeListener(screenListListener);
			selectScreenView.removeAllViews();
			TextView tv = new TextView(selectScreenView.getContext());
			tv.setGravity(Gravity.CENTER);
			tv.setText(errorMessage);
			tv.setTextSize(13);
			tv.setTextColor(Color.RED);
			selectScreenView.addView(tv);
		}
	};

	/**
	 * Added to both the logged-in and logged-out listeners in initLogin and removed from both in
	 * onDestroy; it only refreshes the choose button's visibility.
	 */
	Runnable onLoginChanged = new Runnable() {
		@Override
		public void run() {
			setupUser();
		};
	};


	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// These steps run before super.onCreate and setContentView, so when overridePreferences
		// runs here the view fields are still null and findViewById returns null; that is why it
		// checks etScreenKey and the checkbox for null.
		App.cancelStartAlarm();
		final IAndroidAppContext appContext = getAppContext();

		appContext.getApplicationServices().getGuardMonitor().guardMonitorStop(getApplicationContext());

		overridePreferences(getIntent());
		
    	AppContext.logger().info(this, "onCreate action=" + getIntent().getAction());
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_entry);
    	
    	// autoStart
    	final CheckBox autoStart = (CheckBox) findViewById(R.id.cbAutoStart);
    	// The box starts from the stored value, and every change is written straight back to the
    	// store.
    	autoStart.setChecked(getSharedStore().isAutoStart());
    	autoStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				getSharedStore().setAutoStart(isChecked);
			}
		});

		final View cbAutoStartFrame = findViewById(R.id.cbAutoStartFrame);
		cbAutoStartFrame.setClickable(true);
		// Makes the whole row toggle the box: ACTION_DOWN flips it, which fires the change
		// listener that saves the value, and consumes the event. Other actions only call
		// performClick and return its result.
		cbAutoStartFrame.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					final boolean newValue = !autoStart.isChecked(); 
					autoStart.setChecked(newValue);
					view.performClick();
					return true;
				} else {
					return view.performClick();
				}
			}
		});

		// force notifications
    	final CheckBox forceNotifications = (CheckBox) findViewById(R.id.cbForceNotifications);
		forceNotifications.setChecked(getSharedStore().isForceNotifications());
		forceNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged (CompoundButton buttonView,boolean isChecked){
				getSharedStore().setForceNotifications(isChecked);
			}
		});

		final View cbForceNotificationsFrame = findViewById(R.id.cbForceNotificationsFrame);
		cbForceNotificationsFrame.setClickable(true);
		cbForceNotificationsFrame.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					final boolean newValue = !forceNotifications.isChecked();
					forceNotifications.setChecked(newValue);
					view.performClick();
					return true;
				} else {
					return view.performClick();
				}
			}
		});

		// INVISIBLE hides the forced-notifications row but keeps its layout space; the row is
		// shown only when the environment config is in debug mode.
		if(!appContext.getEnvConf().isDebug()) {
			cbForceNotificationsFrame.setVisibility(View.INVISIBLE);
		}

		displayAppVersion();
    	
    	loginBox = (LoginBox)findViewById(R.id.loginBox);

    	screenKeyInputPane = (ViewGroup) findViewById(R.id.screenKeyInputPane);

    	screenKeySelectPane = (ViewGroup) findViewById(R.id.screenKeySelectPane);

    	etScreenKey = (EditText)findViewById(R.id.etScreenKey);
    	etScreenKey.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    	
    	etScreenKeyLabel = (EditText)findViewById(R.id.etScreenKeyLabel);
    	// Only the no-suggestions flag is set here, with no input class.
    	etScreenKeyLabel.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    	
		btChooseScreen = (Button) findViewById(R.id.btChooseScreen);

		final Button btEditReturn = (Button)findViewById(R.id.btEditReturn);

		((Button)findViewById(R.id.btEditKey)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startKeyEdit();
			}
		});

		btEditReturn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				endKeyEdit();
			}
		});

		
		// Opens or closes the popup on ACTION_UP and returns false, so normal touch and click
		// handling still runs.
		btChooseScreen.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					showSelectScreenPopup();
				}
				return false;
			}
		});

		final String initialScreenKey = getSharedStore().getScreenKey();
		AppContext.logger().info(this, "entry inital screen key=" + initialScreenKey);
		etScreenKey.setText(initialScreenKey);
		// Any editor action (done, enter and so on) leaves edit mode and is consumed.
		etScreenKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
				endKeyEdit();
				return true;
			}
		});

		etScreenKey.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					etScreenKey.requestFocus();
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					// Asks the keyboard to appear whenever the key field gains focus.
					imm.showSoftInput(etScreenKey, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});

		etScreenKeyLabel.setLongClickable(true);
		etScreenKeyLabel.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				startKeyEdit();
				return true;
			}
		});

		// A tap on the label acts through replaceEditScreenKeyLabel. Returning false keeps the
		// long-click listener above working.
		etScreenKeyLabel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					replaceEditScreenKeyLabel();
				}
				return false;
			}
		});

		etScreenKeyLabel.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Key-up of any of these four keys acts like a tap on the label, for remote
				// controls and keyboards. The set is rebuilt on every key event.
				final Set<Integer> ENTER_KEYS = CollectionsUtil.immutableSet(
						KeyEvent.KEYCODE_ENTER,
						KeyEvent.KEYCODE_BUTTON_SELECT,
						KeyEvent.KEYCODE_DPAD_CENTER,
						KeyEvent.KEYCODE_NUMPAD_ENTER);

				if(event.getAction() == KeyEvent.ACTION_UP && ENTER_KEYS.contains(keyCode)) {
					replaceEditScreenKeyLabel();
				}
				return false;
			}
		});

		btOk = ((Button)findViewById(R.id.btOk));
    	btOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startPlay(false);
			}
		});

    	Button btClear = ((Button)findViewById(R.id.btClear));
    	btClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the field is cleared; the stored key stays until startPlay saves a new one.
				EditText etKey = (EditText)EntryActivity.this.findViewById(R.id.etScreenKey);
				etKey.setText("");
			}
		});

    	logoImage = (ImageView)findViewById(R.id.logoImageView);
    	logoImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startPlay(false);
			}
		});

    	final OnClickListener settingsClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				startSettingsActivity();
			}
		};
    	findViewById(R.id.btSettings).setOnClickListener(settingsClickListener);


    	// content params key input
		etParamKey = (EditText)findViewById(R.id.etParamKey);
    	etParamKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
				// The param key is saved on an editor action and again when the field loses focus,
				// so both leaving the field and pressing done keep the value.
				getAppContext().getSharedStore().setContentParamsKey(textView.getText().toString());
				return true;
			}
		});
    	etParamKey.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus == false) {
					getAppContext().getSharedStore().setContentParamsKey(((EditText)view).getText().toString());
				}
			}
		});
    	
    	// Posted, so initScreenServices runs later on the UI thread rather than inside onCreate.
    	getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				getAppContext().initScreenServices();
			};
		});

    	// Local config is read before the auto-start, so its screen key overrides both the stored
    	// key shown earlier and any intent override, and is the key that auto-start plays.
    	checkLocalConfig();

    	// The returned flags decide below whether playback starts without user action.
    	final boolean fastRestartCl = appContext.clearFastRestart();
    	final boolean updatingCl = appContext.clearUpgradeRestart();

    	if(AppContext.logger().isDebug(this)) {
    		if(fastRestartCl == true) {
    			AppContext.logger().debug(this, "EntryActivity fast restart requested by configuration");
    		} else {
    			AppContext.logger().debug(this, "EntryActivity fast restart requested: false");
    		}
		}

    	// For example, a fast restart always plays, with fastRestart true. An upgrade restart or
    	// enabled auto-start also plays, unless the intent action is ACTION_SHOW_NO_AUTOSTART. A
    	// normal launch with auto-start off only shows this screen.
    	if(fastRestartCl == true || updatingCl == true ||
    			(getSharedStore().isAutoStart() && firstStart == true)) {

    		if (firstStart) {
				firstStart = false;
			}

    		// trigger auto start for fast restart, update or enabled auto start,
    		// except if started with ACTION_SHOW_NO_AUTOSTART and no fast restart
    		boolean playManualRestart = false;
    		if (!fastRestartCl && ACTION_SHOW_NO_AUTOSTART.equals(getIntent().getAction())) {
    			playManualRestart = true;
    		}

    		if (!playManualRestart) {
				startPlay(fastRestartCl);
			}
    	}
    	
    	// Installed on the UI thread after startup. It logs and reports the error, asks the app to
    	// start again, passing 2000, then kills its own process. Each step has its own try block,
    	// so a failing report cannot stop the restart request or the kill.
    	getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler() {					
					@Override
					public void uncaughtException(Thread thread, Throwable ex) {
						try {
							Log.wtf(this, "uncaught global exception", ex);
							System.out.println("killing process due to uncaught exception");
							AppContext.getInstance().reportUnexpectedError(null, "uncaught global exception", ex);
						} catch (Throwable t) {
							;
						}
						try {
							App.requestFastStart(getApplicationContext(), 2000);
						} catch (Throwable t) {
							System.out.println("request restart failed");
						}
						Process.killProcess(Process.myPid());
					}
				});				
			}
		});
    }
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		// The param box is recomputed on every resume, so visibility or name changes made in
		// settings show when the user returns here.
		final IDependenciesProvider appCtx = getAppContext();
		final SharedStore sst = appCtx.getSharedStore();

		final ViewGroup paramKeyBox = (ViewGroup)findViewById(R.id.paramKeyBox);
		final TextView tvParamKey = (TextView)findViewById(R.id.tvParamKey);
		
		etParamKey.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		isParamKeyVisible = sst.isContentParamsVisible();
		final String paramKeyName = sst.getContentParamsName(); // allow dynamic change
		// A blank name hides the box even when it is set visible, and forces isParamKeyVisible to
		// false so onPause will not save the field.
		if (!isParamKeyVisible || StringUtils.isBlank(paramKeyName)) {
			paramKeyBox.setVisibility(View.GONE);
			isParamKeyVisible = false;
		} else {
			tvParamKey.setText(paramKeyName + ":");
			etParamKey.setText(getAppContext().getSharedStore().getContentParamsKey());
			etParamKey.setHint("NO " + paramKeyName);
			paramKeyBox.setVisibility(View.VISIBLE);
		}
		
		super.onResume();
		getAppContext().getLogger().trace(this, "onResume");
		
		// Called on every resume; it only rebinds services when the user service changed, but
		// always refreshes the choose button.
		initLogin();
	}
	
	@Override
	protected void onPause() {
		if (isParamKeyVisible) {
			getAppContext().getSharedStore().setContentParamsKey(etParamKey.getText().toString());
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// userService is null when onResume never ran, so there is nothing to unregister.
		if(userService != null) {
			userService.getLoggedInListeners().removeListener(onLoginChanged);
			userService.getLoggedOutListeners().removeListener(onLoginChanged);
		}
		super.onDestroy();
	}

	
	
	/**
	 * Unlike onCreate, the auto-start setting is not checked here. Playback starts only on a
	 * pending fast restart or the action "startPlay", after the intent's preference string is
	 * applied, unless it is the same as the last one.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		getAppContext().getLogger().trace(this, "onNewIntent " + intent.getAction());
		overridePreferences(intent);
		final boolean fastRestartCl = AndroidAppContext.getInstance().clearFastRestart();
    	if(AppContext.logger().isDebug(this) == true && fastRestartCl == true) {
    		AppContext.logger().debug(this, "EntryActivity onNewIntent: fast restart requested by configuration");
		}

		if(fastRestartCl == true ||
		   "startPlay".equals(intent.getAction())) {
    		// trigger auto start
    		startPlay(fastRestartCl);
    	}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Handles three cases. With the input pane already showing, it only refocuses the key field
	 * after pending events. When logged out, it switches to the input pane and focuses the field,
	 * with a second focus request posted. When logged in, it opens or closes the screen popup.
	 */
	private void replaceEditScreenKeyLabel() {
		if (screenKeyInputPane.getVisibility() == View.VISIBLE) {
			etScreenKey.post(new Runnable() {
				@Override
				public void run() {
					etScreenKey.requestFocus();
				}
			});

		} else if (!userService.isLoggedIn()) {
			screenKeySelectPane.setVisibility(View.GONE);
			screenKeyInputPane.setVisibility(View.VISIBLE);
			etScreenKey.selectAll();
			etScreenKey.requestFocus();
			etScreenKey.post(
					new Runnable() {
						@Override
						public void run() {
							etScreenKey.requestFocus();
						}
					}
			);
		} else {
			showSelectScreenPopup();
		}
	}
	
	/**
	 * Shows " " plus versionName; in debug mode or when the package name contains the given
	 * marker, it adds a dev suffix built from the package name minus "com.", ".android.player" and
	 * ".player". For example, package "com.example.android.player" gives " dev (example)". Any
	 * failure is only logged at debug level and leaves the view unchanged.
	 */
	private void displayAppVersion() {
		String packageName = null;
		try {

			packageName = getPackageName();
			PackageInfo info = getPackageManager().getPackageInfo(packageName, 0);	
			TextView textView = (TextView)findViewById(R.id.version);
			String version = " "+info.versionName;
			if(getSharedStore().isDebug() || packageName.contains("signagetest")) {
				version += " dev ("+packageName.replace("com.", "").replace(".android.player", "").replace(".player", "") + ")";
			}
	
			String versionString = getString(R.string.versionLabel, version);
			textView.setText(versionString);
		} catch (Exception e) {
			AppContext.logger().debug(this, "can't extract package info"); 
		}
	}

	/**
	 * Does nothing when no popup is open. The dismiss call also fires the popup's
	 * OnDismissListener, which repeats the same unregister and reset; both are harmless when run
	 * twice.
	 */
	private void dismissSelectScreenPopup() {
		if(selectScreenPopup != null) {
			contentService.getScreenListListeners().removeListener(screenListListener);
			selectScreenPopup.dismiss();
			selectScreenPopup = null;
			selectScreenView = null;
		}
		
	}

	/**
	 * Acts as a toggle: a second call closes the open popup. It opens only while the select pane
	 * is visible, first showing a spinner and a loading text until screenListListener replaces
	 * them.
	 */
	private void showSelectScreenPopup() {
		if(selectScreenPopup != null) {
			dismissSelectScreenPopup();
			return;
		}
		
		if(screenKeySelectPane.getVisibility() == View.VISIBLE) {
			final Context ctx = screenKeySelectPane.getContext();
			selectScreenView = new LinearLayout(ctx);
			selectScreenView.setOrientation(LinearLayout.VERTICAL);
			
			ProgressBar pb = new ProgressBar(ctx);
			// LinearLayout.LayoutParams sizes are in pixels, so the spinner is 32 by 32 pixels at
			// any density.
			LayoutParams params = new LayoutParams(32, 32);
			pb.setLayoutParams(params);
			selectScreenView.addView(pb);
			
			TextView tv = new TextView(ctx);
			tv.setGravity(Gravity.CENTER);
			tv.setText("Loading screen list...");
			tv.setTextColor(Color.BLACK);
			selectScreenView.addView(tv);

			selectScreenView.setBackgroundColor(Color.WHITE);
			selectScreenView.setGravity(Gravity.CENTER);
			selectScreenView.setPadding(0, 20, 0, 20);
			selectScreenView.requestFocus();

			// Created with width 0 and made focusable, then widened to the label's current width
			// so the list lines up under it.
			selectScreenPopup = new PopupWindow(selectScreenView, 0, LayoutParams.WRAP_CONTENT, true);
			selectScreenPopup.setWidth(etScreenKeyLabel.getWidth());
			selectScreenPopup.setOutsideTouchable(true);
			selectScreenPopup.setTouchable(true);
			selectScreenPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
			selectScreenPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					contentService.getScreenListListeners().removeListener(screenListListener);
					selectScreenPopup = null;
					selectScreenView = null;
				}
			});
			// An ACTION_DOWN outside the content bounds closes the popup and is consumed; all
			// other touches pass through.
			selectScreenPopup.setTouchInterceptor(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						if(event.getX() < 0 || event.getX() > selectScreenView.getWidth() ||
								event.getY() < 0 || event.getY() > selectScreenView.getHeight()) {
							dismissSelectScreenPopup();
							return true;
						}
					}
					return false;
				}
			});
			
			// The listener is added before the request starts, so a result cannot arrive unheard;
			// if listScreens throws, the same listener shows the error.
			contentService.getScreenListListeners().addListener(screenListListener);
			// Shown under the label, moved up by 4 pixels.
			selectScreenPopup.showAsDropDown(etScreenKeyLabel, 0, -4);
			try {
				contentService.listScreens();
			} catch (Exception e) {
				getAppContext().getLogger().error(this, "Error " + e.getMessage(), e);
				screenListListener.onError(null, e, "Error " + e.getMessage());
			}
		}
	}

	/**
	 * A null entity is ignored. The key goes to the shared store, and the key and name go to the
	 * profile properties, which initLogin uses to rebuild the named label later.
	 */
	private void setSelectedScreen(final ScreenEntity screenEntity) {
		if(screenEntity != null) {
			lastSelectedScreen = screenEntity;
			final IDependenciesProvider ctx = getAppContext();
			ctx.getSharedStore().setScreenKey(screenEntity.key);
			ctx.getUserProfileProperties().putString("selscreen.key", screenEntity.key);
			ctx.getUserProfileProperties().putString("selscreen.name", screenEntity.name);
			etScreenKey.setText(screenEntity.key);
			etScreenKeyLabel.setText(screenEntity.getLabel());
		}
		
	}

	/**
	 * selectAll makes the first keystroke replace the whole key.
	 */
	private void startKeyEdit() {
		screenKeySelectPane.setVisibility(View.GONE);
		screenKeyInputPane.setVisibility(View.VISIBLE);
		etScreenKey.selectAll();
		etScreenKey.requestFocus();

	}

	/**
	 * Hides the keyboard and shows the label again. The trimmed key is not saved here; startPlay
	 * stores it.
	 */
	private void endKeyEdit() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etScreenKey.getWindowToken(), 0);

		screenKeySelectPane.setVisibility(View.VISIBLE);
		screenKeyInputPane.setVisibility(View.GONE);
		etScreenKeyLabel.requestFocus();

		// For example, with last selected key "lobby" named "Lobby", typing " lobby " trims to a
		// match and keeps the named label; any other key shows only the key label.
		if (lastSelectedScreen == null || !etScreenKey.getText().toString().trim().equals(lastSelectedScreen.key)) {
			etScreenKeyLabel.setText(ScreenEntity.getKeyLabel(etScreenKey.getText().toString().trim()));
		} else {
			etScreenKeyLabel.setText(lastSelectedScreen.getLabel());
		}
	}

	/**
	 * The last preference string applied. An identical string is skipped, and an intent without
	 * the extra resets it so the same string is applied again next time.
	 */
	String lastOverrideParameters = null;

	private void overridePreferences(final Intent intent) {
		final String overridePreferences = intent.getExtras() != null ? intent.getExtras().getString("player.preferences") : null;
		if(overridePreferences == null) {
			getAppContext().getLogger().trace(this, "overridePreferences: no extra params, skip");
			lastOverrideParameters = null;
			return;
		}

		final IAppContext ctx = AppContext.getInstance();
		final ILogger logger = ctx.getLogger();

		if(lastOverrideParameters != null && lastOverrideParameters.equals(overridePreferences)) {
			getAppContext().getLogger().trace(this, "overridePreferences: parameters did not change (got '" + overridePreferences + "')");
			return;
		}

		lastOverrideParameters = overridePreferences;
		getAppContext().getLogger().trace(this, "overridePreferences: got parameters '" + lastOverrideParameters + "'");

		try {
			// Semicolons become line breaks so that "startAtBoot=true;screeenkey=X" loads as two
			// properties. Unknown keys are ignored, and any exception is only logged as a warning,
			// leaving settings applied before it in place.
			final String ps = overridePreferences.replace(';', '\n');
			final Properties p = new Properties();
			p.load(new StringReader(ps));

			for(Map.Entry<Object, Object> v : p.entrySet()) {
				final String k = v.getKey().toString();
				final String pv = v.getValue().toString();

				// check if user want change a pre-enumerated property
				if(k.equals("screeenkey")) {
					logger.info(this, "overriding preference screen key = " + pv);
					ctx.getSharedStore().setScreenKey(pv);
					if(etScreenKey != null) {
						etScreenKey.setText(pv);
					}
				} else if(k.equals("startAtBoot")) {
					// Boolean.parseBoolean gives true only for "true" in any case; any other text
					// turns the option off.
					final boolean b = Boolean.parseBoolean(pv);
					logger.info(this, "overriding preference autostart = " + b);
					final CheckBox cb = (CheckBox) findViewById(R.id.cbAutoStart);
					ctx.getSharedStore().setAutoStart(b);
					if(cb != null) {
						// The box shows the stored value. Checking it fires its change listener,
						// which writes the same value again.
						cb.setChecked(getSharedStore().isAutoStart());
					}
				} else if(k.equals("recordLogsEnabled")) {
					final boolean b = Boolean.parseBoolean(pv);
					ctx.enableLogRecording(b, false);
				}
			}
		} catch (Exception e) {
			logger.warn(this, "error parsing override parameters " + e);
		}
	}

	/**
	 * Rebinds only when no service is bound yet or the context now returns a different user
	 * service instance. In that case it sets up the login box, creates a new content service,
	 * validates the server, registers the login listeners and rebuilds the key label.
	 */
	private void initLogin() {
		final IAndroidAppContext ctx = getAppContext();
		if(userService == null || ctx.getUserService() != userService) {
			loginBox.init(ctx);

			this.userService = ctx.getUserService();
			this.contentService = ctx.createAppContentService();

			userService.validateServer();

			setupUser();

			userService.getLoggedInListeners().addListener(onLoginChanged);
			userService.getLoggedOutListeners().addListener(onLoginChanged);


			// initial selected screen:
			// - initial value from local store
			// - if selected screen matches stored key and name is available use it
			// - else show just key
			final String selScreenKey = ctx.getSharedStore().getScreenKey();
			final String screenKey = ctx.getUserProfileProperties().getString("selscreen.key");
			// The profile name is used only when the profile key equals the stored key and is not
			// blank. For example, stored "A1", profile "A1" named "Hall" gives a named label;
			// profile "B2" gives only the key label for "A1".
			final String screenName0 = StringUtils.equals(selScreenKey, screenKey) && !StringUtils.isBlank(screenKey) ? ctx.getUserProfileProperties().getString("selscreen.name") : null;

			final String label;
			if(StringUtils.isBlank(screenName0)) {
				// no name
				// show just key
				label = ScreenEntity.getKeyLabel(selScreenKey);
			} else {
				final ScreenEntity ls = new ScreenEntity();
				lastSelectedScreen = ls;
				ls.key = screenKey;
				ls.name = screenName0;
				label = ls.getLabel();
			}

			etScreenKey.setText(selScreenKey);
			etScreenKeyLabel.setText(label);
		}
		// Runs on every call, even without a rebind, so a login change during pause still updates
		// the button.
		setupUser();
	}

	/**
	 * Needs userService to be set, so it works only after initLogin has bound it.
	 */
	private void setupUser() {
		final boolean loggedIn = userService.isLoggedIn();
		if(loggedIn) {
			btChooseScreen.setVisibility(View.VISIBLE);
		} else {
			btChooseScreen.setVisibility(View.GONE);
		}
	}
	
	private void startSettingsActivity() {		
		Intent intent = new Intent(EntryActivity.this, SettingsActivity.class);
		startActivity(intent);
	} 
	
	/**
	 * An empty key only shows a toast and stores nothing. Otherwise the key is stored before the
	 * viewer starts. With dismiss-start-screen set, the intent gets CLEAR_TOP and this activity is
	 * finished; finish only schedules the close, so startActivity below still runs.
	 */
	private void startPlay(boolean fastRestart) {
		
    	AppContext.logger().info(this, "startPlay");
    	if(etScreenKey.getText() != null && !etScreenKey.getText().toString().isEmpty()) {
    		getSharedStore().setScreenKey(etScreenKey.getText().toString());
			Intent intent = new Intent(EntryActivity.this, ViewerActivity.class);
			if(getSharedStore().isDismissStartScreen() == true) {
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				finish();
			}
			// A fast restart is marked both on the viewer intent and on the app context.
			if(fastRestart == true) {
				if(AppContext.logger().isDebug(this) == true) {
					AppContext.logger().debug(this, "EntryActivity startPlay: setting fast restart action for viewer");
				}
				ViewerActivity.setFastRestart(intent);
				AndroidAppContext.getInstance().setFastRestart();
			}
			startActivity(intent);
    	} else {
    		Toast.makeText(this, "Please enter screen key", Toast.LENGTH_LONG).show();
    	}  	
	}
		
	private SharedStore getSharedStore() {
		return getAppContext().getSharedStore();
	}

	/**
	 * Every call returns the shared app-wide context, so all stores and services here come from
	 * one instance.
	 */
	private IAndroidAppContext getAppContext() {
    	return AndroidAppContext.getInstance();
    }
	

	/**
	 * The local config's screen key always replaces the field and stored key, while its parameter
	 * key and name only fill stored values that are still empty. With no config found, nothing
	 * changes.
	 */
	private void checkLocalConfig() {

		final LocalConfig localConfig = LocalConfigurationManager.checkAndGetLocalConfigWithCustomPath();

		if (localConfig != null) {

			if(!TextUtils.isEmpty(localConfig.getScreenKey())) {
				etScreenKey.setText(localConfig.getScreenKey());
				getSharedStore().setScreenKey(localConfig.getScreenKey());
			}

			if (!TextUtils.isEmpty(localConfig.getParametersKey()) && TextUtils.isEmpty(getSharedStore().getContentParamsKey())) {
				getSharedStore().setContentParamsKey(localConfig.getParametersKey());
			}

			if (!TextUtils.isEmpty(localConfig.getParametersName()) && TextUtils.isEmpty(getSharedStore().getContentParamsName())) {
				getSharedStore().setContentParamsName(localConfig.getParametersName());
			}
		}
	}
}
