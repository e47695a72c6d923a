/*
 * Plays one screen full-screen. It builds a ScreenModel and a ScreenPresenter, puts the
 * presenter's view in the window, and ties both to the activity's create, start, stop and destroy
 * callbacks. createScreen and destroyScreen work as a pair: destroyScreen(false) keeps the model
 * and only pauses its updates, destroyScreen(true) also ends the model and the screen services,
 * and createScreen reuses a kept model. A static reference to the last created instance lets a new
 * instance first stop a predecessor that is still live; creation, start and the resume dispatch
 * are then posted to one Handler so they run in order after that stop. Touch and key input drive
 * slide navigation, app or URL launches, the return to the entry activity and the forwarding of
 * reader input as events. Around playback it sets window and system UI flags, runs a restart guard
 * and a keep-alive monitor, and installs a global handler that kills the process on an uncaught
 * exception.
 */
package com.evbetia.player.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Process;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.event.thermometer.ThermometerEventsHandler;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.app.services.ViewerActivityGuardMonitorService;
import com.evbetia.player.app.services.ViewerActivityGuardRestarter;
import com.evbetia.player.app.status.PlayerStatus;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.ScreenModel;
import com.evbetia.player.model.conf.PlayerConfVO;
import com.evbetia.player.platform.impl.ui.bridge.ContainerViewBridge;
import com.evbetia.player.platform.impl.ui.view.render.SurfaceRenderView;
import com.evbetia.player.ui.ScreenPresenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * the screen viewer activity
 */
@SuppressLint("ClickableViewAccessibility")
public class ViewerActivity extends YouTubeBaseActivity implements IPlayStateDispatcher, ScreenPresenter.IScreenControlHandler {

    /**
     * Intent action that marks a fast restart. isFastRestart checks for it, and createScreen
     * passes the result to the ScreenModel together with the app context's pending fast-restart
     * flag.
     */
    public static final String ACTION_FAST_RESTART = "novi.viewer.ACTION_FAST_RESTART";
    /**
     * Put in front of collected reader input when it goes to EventsHandler.onEvent as a plain
     * event. For example, input "1234" becomes "RFID:1234".
     */
    public static final String RFID_PREFIX = "RFID:";
    /**
     * Prefix for the single pointer event that onTouchEvent sends, giving "MOUSE:UP".
     */
    public static final String MOUSE_PREFIX = "MOUSE:";

    /**
     * Survives destroyScreen(false), so an orientation restart or a rebuild in onStartInternal
     * reuses it. Only destroyScreen(true) terminates it and sets it to null.
     */
    private ScreenModel screenModel;
    /**
     * Set by createScreen and cleared by destroyScreen. The touch listener, onUserInteraction and
     * statusUpdater all null-check it, because it is null between a destroy and the next create.
     */
    private volatile ScreenPresenter screenPresenter;
    /**
     * The presenter's view group, taken from its ContainerViewBridge and used as the content view.
     * Its width divides touch navigation into thirds.
     */
    private ViewGroup screenView;

    /**
     * A new monitor is made in each onCreateInternal. runRestartGuard starts it on screenView when
     * keep-alive is enabled, and stopRestartGuard stops it without a null check, so destroyScreen
     * can only run after onCreateInternal has set this.
     */
    private ViewerActivityGuardMonitorService.IViewMonitor screenAliveMonitor;

    /**
     * Applied to the decor view through getSystemUiFlagImmersiveSticky only on API 19 and later.
     * It is also added as a window flag in onAttachedToWindow and in setupWindow.
     */
    private static final int SYSTEM_UI_FLAG_IMMERSIVE_STICKY = 4096;

    /**
     * Milliseconds. setupWindowHandler waits at least this long after the last touch-down before
     * it reapplies the window setup, and setupWindowDelayed uses it as the post delay.
     */
    static final int AUTOHIDE_DELAY = 3_000;

    /**
     * True from onStartInternal until onStop. While it is false, setupWindowHandler does nothing,
     * which ends its re-posting loop once the viewer has stopped.
     */
    private boolean isStarted = false;

    /**
     * elapsedRealtime of the last ACTION_DOWN on the decor view. setupWindowHandler also reads it
     * to put off the window setup while the user is touching.
     */
    private long lastTouchTime = 0;
    /**
     * elapsedRealtime of the last swipe launch. A new swipe launch needs lastSwipeTime <
     * lastTouchTime, so there is at most one per touch-down. A release within 1000 ms of it does
     * not launch on touch as well.
     */
    private long lastSwipeTime = 0;
    /**
     * Local coordinates of the ACTION_DOWN, used as the start point when the swipe distance is
     * measured.
     */
    private float swipeStartX;
    private float swipeStartY;

    /**
     * Set by dispatchOnPause and cleared by dispatchOnResume; isPaused returns it.
     */
    private boolean isPaused = false;

    /**
     * Listeners are notified in the order they were added. If a listener adds or removes a
     * listener from inside onPause or onResume, the list changes during the for-each loop and the
     * loop throws ConcurrentModificationException.
     */
    private List<IPauseResumeListener> playStateListeners = new ArrayList<>(0);

    /**
     * Characters collected from key-up events while the reader option is on. Enter or Del sends
     * them and sets this to null, and the next accepted character starts again from an empty
     * string.
     */
    private String keyboardInput = "";

    // while set, the app bar is not hidden on layout changes
    boolean suppressAppBarHide = false;

    /**
     * Set at the end of a full onStop and of onDestroy, and cleared in onCreate and onStart. When
     * it is already set, onStop and onDestroy skip the teardown, so the screen is torn down once.
     * A new instance reads it on lastViewer to decide whether to stop that instance first.
     */
    private boolean isTerminated = false;

    /**
     * True when onCreate found a live predecessor. onStart and onResume then post their work to
     * asyncStartHandler as well, so it runs after the posted stop and creation. onResume clears
     * it.
     */
    private boolean asyncStart = false;
    /**
     * Bound to the thread that creates the activity. Runnables posted to this one queue run in
     * order: predecessor stop plus onCreateInternal, then onStartInternal, then the resume
     * dispatch.
     */
    private Handler asyncStartHandler = new Handler();

    public void addPauseResumeListener(IPauseResumeListener listener) {
        playStateListeners.add(listener);
    }

    public void removePauseResumeListener(IPauseResumeListener listener) {
        playStateListeners.remove(listener);
    }

    /**
     * Sets the flag before notifying, so a listener that calls isPaused during onPause already
     * sees true.
     */
    private void dispatchOnPause() {
        isPaused = true;
        for(IPauseResumeListener listener: playStateListeners) listener.onPause();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every key, touch or trackball interaction restarts the presenter's countdown to the next
        // item, so the item on show stays on screen while the user acts on it.
        if(screenPresenter != null) screenPresenter.resetNextItemCountdown();
    }

    private void dispatchOnResume() {
        // Clears the flag before notifying, so listeners see the resumed state during onResume.
        isPaused = false;
        for(IPauseResumeListener listener: playStateListeners) listener.onResume();
    }

    @Override
    public boolean isPaused() {
        return isPaused;
    }

    /**
     * Copied from the logger in onCreateInternal. It is false until then, so debug lines in
     * earlier callbacks are skipped.
     */
    boolean isLogDebug;
    ObjectLogger logger;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // Created before super.onCreate so that every later step, including the asynchronous
        // branch, can log.
        logger = new ObjectLogger(AppContext.logger(), this);
        logger.info("ViewerActivity onCreate");

        super.onCreate(savedInstanceState);

        // A previous instance that is not terminated must release its screen and services before
        // this one builds its own. The stop and this instance's creation are posted, so onCreate
        // returns first and both run later on the handler.
        if(lastViewer != null && lastViewer != this && ! lastViewer.isTerminated) {
            asyncStart = true;
            final ViewerActivity lv = lastViewer;
            logger.info("A previous instance "+lv.getId()+" is not terminated: terminating and starting asynchronously");
            Toast.makeText(this, "stopping previous player instance", Toast.LENGTH_LONG).show();
            asyncStartHandler.post(new Runnable() {
                @Override
                public void run() {
                    // onStop(true) tears down the previous screen but does not call that
                    // activity's super.onStop, because this is not a framework callback for it.
                    lv.onStop(true);
                    onCreateInternal(savedInstanceState);
                }
            });
        } else {
            onCreateInternal(savedInstanceState);
        }

        // Set in both branches, so the next new instance compares itself against this one.
        lastViewer = this;
        isTerminated = false;

        logger.debug(getId()+" finished onCreate (though the async part may be still running)");
    }

    /**
     * Builds everything needed for playback. It runs either directly from onCreate or, after a
     * predecessor has been stopped, from the posted runnable.
     */
    protected void onCreateInternal(final Bundle savedInstanceState) {
        logger.debug(getId()+" onCreateInternal");

        isLogDebug = logger.isLogDebug();

        final IAndroidAppContext appContext = getAppContext();

        // A new monitor for this instance; runRestartGuard starts it and stopRestartGuard stops
        // it.
        screenAliveMonitor = getAppContext().getApplicationServices().getGuardMonitor().createViewMonitor();

        if(getSharedStore().isLogRecorderEnabled())
            appContext.getApplicationServices().getLogRecorder().startRecord(getApplicationContext(), "play");

        // Applies the value computed by the overridden getRequestedOrientation from the shared
        // store setting.
        setRequestedOrientation(getRequestedOrientation());

        // cancel the viewer restore monitor while the viewer is active
        restoreMonitorCancel();

        if (isLogDebug) {
            logger.debug(getId() + " onCreate,  action='" + getIntent().getAction() + "', pid=" + Process.myPid() + ", appInstance="+getApplication());
        }

        // Kept so that onConfigurationChanged can tell a real orientation change from other
        // configuration changes.
        lastOrientation =  getResources().getConfiguration().orientation;

        // In debug mode StrictMode logs custom slow calls on this thread and every VM policy
        // violation, but only logs them and never stops the app.
        if(getSharedStore().isDebug()){
            logger.info("==== Viewer is running in debug mode =====");
            StrictMode.setThreadPolicy(
                    new StrictMode.ThreadPolicy.Builder()
                            .permitAll()
                            .detectCustomSlowCalls()        //api level 11
                            .penaltyLog()
                            .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog().build());
        } else {
            logger.info("==== Viewer is running in release mode =====");
        }

        //for testing...
        isEmulator = Build.PRODUCT.equals("sdk_x86");

        // Read once here. setupWindow and setupView use it for every later window setup of this
        // instance.
        isFullScreen = getSharedStore().isFullScreen();

        // First window setup, before any content exists. onAttachedToWindow, onStartInternal and
        // the delayed handler apply it again later.
        setupWindow();

        // Real display size including the system bar areas. It gives the first size for the model
        // and the presenter until the layout listener replaces it with the laid-out size.
        lastDisplaySize = getDisplaySize();
        // Density times 160 gives dots per inch, which is divided by 2.54. For example, density
        // 2.0 gives (int)(320 / 2.54) = 125.
        pixelPerCm = (int)(getResources().getDisplayMetrics().density * 160 / 2.54f);

        // The touch listener always returns false, so touches still reach the views below after it
        // has handled them.
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();

        decorView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Two units of pixelPerCm. At density 2.0 that is 250 px, which sets the size of
                // the top-left corner square.
                int quickLaunchZoneWidth = (int) (2f*pixelPerCm);
                // Read on every event, so changes to the settings take effect without recreating
                // the screen.
                boolean isLaunchOnTouch = getSharedStore().isLaunchOnTouch();
                boolean isLaunchOnSwipe = getSharedStore().isLaunchOnSwipe();

                int action = event.getActionMasked();
                float x = event.getRawX();
                float y = event.getRawY();

                // True everywhere except the top-left square of side quickLaunchZoneWidth in raw
                // screen coordinates. With a 250 px square, a touch at (100, 100) is outside the
                // zone and a touch at (300, 100) is inside it.
                boolean inTouchLaunchZone = (x > quickLaunchZoneWidth) || (y > quickLaunchZoneWidth);

                // On touch-down the first match wins: stop on touch, then launch on touch when
                // swipe launch is off, then third-based navigation.
                if(action == MotionEvent.ACTION_DOWN) {
                    lastTouchTime = SystemClock.elapsedRealtime();
                    swipeStartX = event.getX();
                    swipeStartY = event.getY();

                    // verify if we want to finish the application
                    if (getSharedStore().isStopOnTouch() && inTouchLaunchZone) {
                        finish();

                    } else //////// Handle Launch on touch
                        if (isLaunchOnTouch && !isLaunchOnSwipe && inTouchLaunchZone) {
                            launchAppOrUrl(getSharedStore().getLaunchOnTouchAppPackage(), getSharedStore().getLaunchOnTouchAppExtra());

                        } else {//////////////////// Handle Navigation on touch
                            if(getAppContext().getSharedStore().isNavigateOnTouch()) {
                                if(screenPresenter != null && screenView != null) {
                                    final int xPos = (int) event.getX();
                                    // The left third goes back and the right third goes forward;
                                    // the middle does nothing. For a width of 1280 that is x ≤ 426
                                    // back and x ≥ 853 forward.
                                    if (xPos <= screenView.getWidth() / 3) {
                                        screenPresenter.switchToPrevSlide();
                                    } else if (xPos >= screenView.getWidth() * 2 / 3) {
                                        screenPresenter.switchToNextSlide();
                                    }
                                }
                            }
                        }
                } else //////////// Handle application restart click in left corner
                    if (action == MotionEvent.ACTION_UP) {
                        // Read again on release because the down handler may have acted on an
                        // older value.
                        final boolean stopOnTouch = getSharedStore().isStopOnTouch();
                        // The else branch runs only for a release inside the top-left square at
                        // least 3200 ms after the down, that is a long press in the corner. A
                        // release in the zone, or any release within 3200 ms, takes the stop or
                        // launch path.
                        if (inTouchLaunchZone || SystemClock.elapsedRealtime() - lastTouchTime < 3200) {
                            if (stopOnTouch) {
                                if (isLogDebug) logger.debug(getId() + ": stop on touch");
                                finish();
                            } else if (isLaunchOnTouch && isLaunchOnSwipe
                                    && SystemClock.elapsedRealtime() - lastSwipeTime >= 1000) {
                                launchAppOrUrl(getSharedStore().getLaunchOnTouchAppPackage(), getSharedStore().getLaunchOnTouchAppExtra());
                            }

                        } else {
                            // return to the entry activity with action 'view.noautostart'
                            if (isLogDebug) logger.debug(getId() + ": starting entry task");
                            // CLEAR_TOP with NEW_TASK brings the entry activity to the front.
                            // NO_HISTORY is added when the start screen should be dismissed, and
                            // the action tells it not to start playback again by itself.
                            Intent entryIntent = new Intent(ViewerActivity.this, EntryActivity.class);
                            entryIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            entryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (getSharedStore().isDismissStartScreen()) {
                                entryIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            }
                            entryIntent.setAction(EntryActivity.ACTION_SHOW_NO_AUTOSTART);
                            startActivity(entryIntent);
                            // Finishing after startActivity lets the entry activity replace the
                            // viewer.
                            finish();
                        }
                    } else //////////// Handle swipe gesture
                        if (action == MotionEvent.ACTION_MOVE) {
                            // Distance is measured from the touch-down point in local coordinates.
                            float deltaX = event.getX() - swipeStartX;
                            float deltaY = event.getY() - swipeStartY;
                            // The squared distance is compared with the squared threshold, so no
                            // square root is needed. With 20 px, a move of (12, 16) is exactly 20
                            // and counts as a swipe, while (10, 10) is about 14.1 and is ignored.
                            if (deltaX * deltaX + deltaY * deltaY < swipeLengthThreshold * swipeLengthThreshold)
                                return false;

                            // The lastSwipeTime < lastTouchTime check lets each touch-down trigger
                            // at most one swipe launch, even though many MOVE events follow it.
                            if (getSharedStore().isLaunchOnSwipe() && lastSwipeTime < lastTouchTime) {
                                lastSwipeTime = SystemClock.elapsedRealtime();
                                launchAppOrUrl(getSharedStore().getLaunchOnSwipeAppPackage(), getSharedStore().getLaunchOnSwipeAppExtra());
                            }
                        }
                // Never consumes the event, so child views still get the touches.
                return false;
            }
        });

        createScreen();

        logger.info(getId()+" CREATE complete");
        logger.debug(getId()+" finished onCreateInternal");
    }

    private void launchAppOrUrl(String pkgNameOrUrl, String params) {
        if (pkgNameOrUrl.startsWith("http://") || pkgNameOrUrl.startsWith("https://")) {
            String url = screenModel.transformText(pkgNameOrUrl);
            if (!openUrl(url)) {
                logger.error("failed to open URL: " + url);
            }
        } else {
            if (!openApp(pkgNameOrUrl, screenModel.transformText(params))) {
                logger.error("failed to start application with package name: " + pkgNameOrUrl);
            }
        }
    }
    private boolean openUrl(String url) {
        // Returns false if startActivity throws, for example when no activity can handle the URI.
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
            return true;
        } catch (Exception e) {
            logger.warning("exception while opening url:", e);
        }
        return false;
    }
    /**
     * Splits the params on ';' into key=value pairs. Each alias puts a PRINTER tag in front of the
     * text, and body values are appended in order. "printerapp=1;body=Hi;alias=P1" gives "<PRINTER
     * alias='P1'>Hi". The launch intent becomes ACTION_SEND of text/plain with that text. A piece
     * without '=' makes substring throw, and openApp's catch turns that into false.
     */
    private Intent handleQuickPrinterAppParams(Intent launchIntent, String passedParams) {
        if (passedParams == null)
            return launchIntent;

        String[] paramsArray = passedParams.split(";");

        String key;
        String value;

        String printText = "";
        for (String el : paramsArray) {
            int idx = el.indexOf('=');
            key = el.substring(0, idx);
            value = el.substring(idx + 1);

            getAppContext().getLogger().info(this, "ViewerActivity handleQuickPrinterAppParams -  param: key - '" + key + "' , value - '" + value + "'");

            // Because the tag is put in front, an alias placed after the body still starts the
            // text.
            if (key.equals("alias")){
                printText = "<PRINTER alias='" + value + "'>" + printText;
            } else if (key.equals("body")) {
                printText += value;
            }
        }

        launchIntent.setAction(Intent.ACTION_SEND);
        launchIntent.setType("text/plain");
        launchIntent.putExtra(Intent.EXTRA_TEXT, printText);

        getAppContext().getLogger().info(this, "ViewerActivity openApp -  print: " + printText);
        return launchIntent;
    }
    /**
     * Returns false when the package has no launch intent or starting it throws. Params that
     * contain "printerapp" anywhere go to handleQuickPrinterAppParams. Other params become extras:
     * "mode=kiosk;full" gives the string extra mode="kiosk" and the boolean extra full=true. The
     * split is at the first '=', so a value may itself contain '='.
     */
    private boolean openApp(String pkgName, String params) {
        getAppContext().getLogger().info(this, "ViewerActivity openApp - start - packageName: " + pkgName +" , extra: " + params);

        final PackageManager pm = getPackageManager();
        try {
            Intent launchIntent = pm.getLaunchIntentForPackage(pkgName);
            if (launchIntent == null) {
                return false;
            }

            // The launcher category is added to the intent from getLaunchIntentForPackage before
            // the extras are set.
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            if (!StringUtils.isBlank(params)) {
                if (StringUtils.contains(params, "printerapp")) {
                    launchIntent = handleQuickPrinterAppParams(launchIntent, params);
                } else {
                    String[] paramsArray = params.split(";");
                    String key;
                    String value;
                    for (String el : paramsArray) {
                        int idx = el.indexOf('=');
                        if (idx == -1) {
                            launchIntent.putExtra(el, true);
                        } else {
                            key = el.substring(0, idx);
                            value = el.substring(idx + 1);
                            launchIntent.putExtra(key, value);
                        }
                    }
                }
            }

            startActivity(launchIntent);

            return true;
        } catch (Exception e) {
            logger.warning("exception while starting application:", e);
        }

        return false;
    }

    /**
     * Current content size in pixels, updated by the layout listener and handed to the model and
     * presenter each time a screen is created.
     */
    Point lastDisplaySize = new Point(0, 0);

    /**
     * Starts with destroyScreen(false), so an existing presenter is removed while the model is
     * kept. A new model is built only when none exists, otherwise the kept one has its updates
     * turned back on.
     */
    private void createScreen() {

        destroyScreen(false);

        final IAndroidAppContext appContext = getAppContext();

        if(screenModel == null) {

            // Screen services must exist before the model is built; destroyScreen(true) destroys
            // them again.
            appContext.initScreenServices();

            String resultScreenKey = appContext.getPlaybackScreenKey();
            // clearFastRestart returns the pending flag and clears it, so a configured fast
            // restart is used by one model only.
            boolean restartGuardRequest = appContext.clearFastRestart();
            boolean requestedFastRestart = isFastRestart(getIntent());

            if(isLogDebug){
                if(restartGuardRequest || requestedFastRestart){
                    if (restartGuardRequest) logger.debug("fast restart requested by configuration");
                    if(requestedFastRestart) logger.debug("fast restart requested by action");
                } else logger.debug("fast restart requested: false");
            }

            IPropertyStore appProps = appContext.getEnvConf().getPreferences();
            // The conf update listener below writes this preference just before the process
            // restart. On the next model creation it is read, cleared by writing null, and shown
            // in a toast, so the message appears once.
            Object toastConfName = appContext.getEnvConf().getPreferences().get("__restartedConf");
            if(toastConfName != null) {
                String s = appProps.getString("__restartedConf");
                appProps.putString("__restartedConf", null);
                logger.debug("Configuration '"+s+"' has been applied");
                Toast.makeText(getApplicationContext(), "Configuration '"+s+"' has been applied",Toast.LENGTH_LONG).show();

                if(guardRestarter != null)
                    guardRestarter.run();
            }

            // The model gets the screen key, the current size, and whether either the
            // configuration or the intent action asked for a fast restart.
            screenModel = new ScreenModel(appContext, resultScreenKey, lastDisplaySize.x, lastDisplaySize.y,
                    requestedFastRestart || restartGuardRequest);

            screenModel.setConfUpdateListener(new ScreenModel.IPlayerConfListener() {
                @Override
                public boolean onUpdate(final PlayerConfVO conf) {
                    getWindow().getDecorView().post(new Runnable() {
                        @Override
                        public void run() {
                            if(appContext.getSharedStore().isNotifyOn()) {
                                Toast.makeText(getApplicationContext(),
                                        "Restarting to apply configuration",
                                        Toast.LENGTH_LONG).show();
                            }
                            // An empty label is stored when the configuration has none, so the
                            // toast after the restart still shows.
                            String confName = conf.getConfInfo().getLabel();
                            if(confName == null) confName = "";
                            appProps.putString("__restartedConf", confName);
                            // Uses the running restarter when there is one, and otherwise the
                            // static restart helper with this activity and the app context.
                            if(guardRestarter != null)
                                guardRestarter.killAndRestartActivityProcess(true);
                            else ViewerActivityGuardRestarter.killAndRestartActivityProcess(ViewerActivity.this, appContext,true);
                        }
                    });

                    return true;
                }

            } );
        } else {
            // Turns back on the updates that destroyScreen(false) paused on the kept model.
            screenModel.activateUpdate();
        }

        // A new presenter is made on every createScreen, and the activity registers itself as the
        // player activity for it.
        screenPresenter = new ScreenPresenter(appContext);
        appContext.setPlayerActivity(this);

        screenPresenter.setSize(lastDisplaySize.x, lastDisplaySize.y);
        screenPresenter.setControlHandler(this);

        // The bridge wraps the decor view as the container in which the presenter builds its view.
        ContainerViewBridge cvb = new ContainerViewBridge((ViewGroup)getWindow().getDecorView());

        screenPresenter.createView(cvb, screenModel);
        screenView = ((ContainerViewBridge) screenPresenter.getView()).getViewGroup();
        // Starting layout params. On an emulator, onKeyDown swaps them between 1280x720 and
        // 1280x672 to try a size change.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1280, 720);
        screenView.setLayoutParams(params);
        screenView.setClipChildren(false);

        screenView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                // On a real size change it records the new size and schedules the window setup,
                // unless app bar hiding is suspended. It does not rebuild the screen.
                if(lastDisplaySize.x != right - left
                    || lastDisplaySize.y != bottom - top) {
                    lastDisplaySize.x = right - left;
                    lastDisplaySize.y = bottom - top;
                    lastAttributes = null;
                    if(!suppressAppBarHide)
                        setupWindowDelayed();
                }
            }
        });

        setContentView(screenView);

        // Runs after setContentView because the keep-alive monitor watches screenView.
        runRestartGuard();

        // Marks the player as started and records a playing time right away; statusUpdater then
        // refreshes that time.
        appContext.getPlayerStatus().updateLastPlayingTime();
        appContext.getPlayerStatus().setPlayState(PlayerStatus.PlayState.started);

        // Posted so it runs on the UI thread from the view's queue. It replaces the default
        // handler for all threads each time a screen is created.
        screenPresenter.getView().post(new Runnable() {
            @Override
            public void run() {
                Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, final Throwable throwable) {
                        try {

                            // Each reporting step is wrapped so that a failure there still leads
                            // to the restart request and the kill below.
                            Log.wtf(getClass().getName(), "uncaught global exception", throwable);

                            System.out.println("killing process due to uncaught exception");
                            AppContext.getInstance().reportUnexpectedError(null, "uncaught global exception", throwable);

                        } catch (Throwable t) {
                        }

                        try {
                            // restart the app
                            App.requestFastStart(getApplicationContext(), 2000);
                        } catch (Throwable t) {
                            System.out.println("request restart failed");
                        }

                        Process.killProcess(Process.myPid());

                    }
                });
            }
        });

        screenPresenter.setViewScreenColor(cvb);

        // The runtime debug overlay is an 800x720 surface view added on top of the screen and
        // registered as the RtDebug handler. destroyScreen removes that registration.
        if(getSharedStore().isRuntimeDebugEnabled()) {
            rtDebugRenderer = new RtDebugRenderer(appContext);
            rtDebugView = new SurfaceRenderView(getApplicationContext(), rtDebugRenderer);
            rtDebugView.setBackgroundColor(0x88888888);
            rtDebugView.setLayoutParams(new ViewGroup.LayoutParams(800, 720));
            screenView.addView(rtDebugView);

            RtDebug.setHandler(rtDebugRenderer);
        }

        // periodically updates the last playing time while the presenter is started
        screenView.post(statusUpdater);

    }

    /**
     * The play state is set to stopped first, then the guard is stopped, the presenter destroyed
     * and the overlay dropped. wholeInstance decides whether the model and the screen services are
     * ended or only paused. The log recorder is told "stop" only if a presenter was actually
     * destroyed.
     */
    public void destroyScreen(boolean wholeInstance) {
        IAndroidAppContext appContext = getAppContext();

        appContext.getPlayerStatus().setPlayState(PlayerStatus.PlayState.stopped);

        logger.info("destroyScreen (destroyModel="+wholeInstance+")");

        stopRestartGuard();

        boolean destroyingPresenter = false;

        if(screenPresenter != null) {
            if(isLogDebug) logger.debug("destroyScreen destroying screen presenter");
            destroyingPresenter = true;

            // The control handler is detached before destroy, so presenter callbacks made during
            // teardown no longer reach this activity.
            screenPresenter.setControlHandler(null);
            screenPresenter.destroy();

            // fix presenter failure
            if(screenView.getParent() != null) {
                logger.warn("screenPresenter.destroy did not remove view from parent");
                ((ViewGroup)(screenView.getParent())).removeView(screenView);
            }

            screenView = null;
            // The app context no longer points to this activity once its presenter is gone.
            appContext.setPlayerActivity(null);
            screenPresenter = null;
        }

        if(rtDebugView != null){
            rtDebugView = null;
            rtDebugRenderer = null;
            RtDebug.setHandler(null);
        }

        // true ends the model and the screen services, so the next createScreen builds both again.
        if(wholeInstance) {

            if(isLogDebug) logger.debug("destroyScreen destroying model");
            if(screenModel != null) {
                screenModel.terminate();
                screenModel = null;
            }

            if(isLogDebug) logger.debug("destroyScreen destroying services");
            appContext.destroyScreenServices();

        } else {

            if(screenModel != null)
            {
                if(isLogDebug) logger.debug("destroyScreen deactivating model updates");
                // The model is kept but stops updating until createScreen calls activateUpdate.
                screenModel.deactivateUpdate();
            }
        }

        // handle Log Recorder, only if a presenter was destroyed
        if(destroyingPresenter && getSharedStore().isLogRecorderEnabled())
            appContext.getApplicationServices().getLogRecorder().startRecord(getApplicationContext(), "stop");
    }

    /**
     * Configuration orientation from the last create or from the last handled rotation.
     */
    int lastOrientation;

    /**
     * Set while setupWindow runs; a call made in the meantime returns without doing anything.
     */
    private boolean inSetupWindow = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        logger.debug("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);

        // Reacts only while the requested orientation is sensor. With a fixed Landscape or
        // Portrait setting, lastOrientation stays unchanged.
        if(lastOrientation != getResources().getConfiguration().orientation) {
            if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                lastOrientation = getResources().getConfiguration().orientation;
                logger.debug("onConfigurationChanged: screen orientation was changed, restarting playback");
                restartActivityScreen();
            }
        }
    }

    /**
     * Keeps the model: the presenter is rebuilt with the new size and started at once, because the
     * activity is already started.
     */
    protected void restartActivityScreen() {
        logger.info("restartActivityScreen");
        destroyScreen(false);
        createScreen();
        screenPresenter.start();
    }

    /**
     * A value above 719 means the full 720 px height is set; each '~' toggles it.
     */
    int emulatorTestWidth = 720;
    boolean isEmulator = false;

    @SuppressWarnings("WrongConstant")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // used for testing UI on emulator
        if(isEmulator) {
            // Only '~' is handled on the emulator; every other key goes to the default handling.
            int shiftedChar = event.getUnicodeChar();
            if (shiftedChar == '~') {
                FrameLayout.LayoutParams params;
                if (emulatorTestWidth > 719) {
                    params = new FrameLayout.LayoutParams(1280, 672);
                    emulatorTestWidth = 400;
                } else {
                    params = new FrameLayout.LayoutParams(1280, 720);
                    emulatorTestWidth = 720;
                }
                // signal on size change
                screenView.setLayoutParams(params);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);

    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Ctrl+Alt+D writes a debug info zip. Reader input is collected only when not both
        // modifiers are held.
        if(event.isCtrlPressed() && event.isAltPressed()) {
            // Ctrl-Alt-D
            char pressedKey = Character.toLowerCase(event.getDisplayLabel());
            if (pressedKey ==  'd') {
                SettingsActivity.createDebugInfoZip(this, screenView);
            }
        } else {
            if (AppContext.getInstance().getSharedStore().isUseRfIdReader()) {
                if (KeyEvent.ACTION_UP == event.getAction()) {
                    // Accepts digits, letters, the key code range from GRAVE to AT, and a few
                    // symbols, space, Enter and Del; other keys are ignored.
                    if ((event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9)
                        || (event.getKeyCode() >= KeyEvent.KEYCODE_A && event.getKeyCode() <= KeyEvent.KEYCODE_Z )
                        || (event.getKeyCode() >= KeyEvent.KEYCODE_GRAVE && event.getKeyCode() <= KeyEvent.KEYCODE_AT )
                        || (event.getKeyCode() == KeyEvent.KEYCODE_STAR)
                        || (event.getKeyCode() == KeyEvent.KEYCODE_POUND)
                        || (event.getKeyCode() == KeyEvent.KEYCODE_COMMA)
                        || (event.getKeyCode() == KeyEvent.KEYCODE_PERIOD)
                        || (event.getKeyCode() == KeyEvent.KEYCODE_SPACE)
                        || (event.getKeyCode() == KeyEvent.KEYCODE_PLUS)
                        || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || (event.getKeyCode() == KeyEvent.KEYCODE_DEL)
                       ) {
                        // Enter or Del ends the input. If keyboardInput is already null, for
                        // example after two Enters, nothing is sent.
                        if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                            if(keyboardInput != null) {
                                boolean isSendRemoteEvent = AppContext.getInstance().getSharedStore().isPrefUseRemoteEventsIntegration();

                                logger.info("keyboard input: " + keyboardInput);

                                String remoteEventsPrefix = AppContext.getInstance().getSharedStore().getPrefIotRemoteEventPrefix();
                                // A remote event needs the integration on, a non-empty prefix, and
                                // input that starts with the prefix or a prefix containing "ALL".
                                // With prefix "R", "R42" is sent and "42" is not; with prefix
                                // "ALL", any input is sent.
                                isSendRemoteEvent = isSendRemoteEvent && StringUtils.isNotEmpty(remoteEventsPrefix) &&
                                                    (StringUtils.startsWith(keyboardInput, remoteEventsPrefix) ||
                                                            StringUtils.contains(remoteEventsPrefix, "ALL"));

                                logger.debug("Remote event - isSendRemoteEvent: " + isSendRemoteEvent);

                                String thermometerEventsPrefix = AppContext.getInstance().getSharedStore().getPrefThermometerEventsPrefix();
                                // A thermometer event needs its option on and input starting with
                                // a non-empty prefix. It is used only when the input is not sent
                                // as a remote event.
                                boolean isSendThermometerEvent = AppContext.getInstance().getSharedStore().getPrefThermometerEventsEnabled() &&
                                                                StringUtils.isNotEmpty(thermometerEventsPrefix) &&
                                                                        StringUtils.startsWith(keyboardInput, thermometerEventsPrefix);

                                logger.debug("Thermometer event - isThermometerEvent: " + isSendThermometerEvent);

                                if (isSendRemoteEvent) {
                                    EventsHandler.getInstance().onRemoteEvent(Arrays.asList(keyboardInput));
                                } else if (isSendThermometerEvent) {
                                    ThermometerEventsHandler.getInstance().onThermometerEvent(Arrays.asList(keyboardInput));
                                } else {
                                    // Input that fits neither prefix rule is sent as a plain event
                                    // with RFID_PREFIX in front.
                                    EventsHandler.getInstance().onEvent(Arrays.asList(RFID_PREFIX + keyboardInput));
                                }

                                // Set to null, so a repeated Enter sends nothing until new
                                // characters arrive.
                                keyboardInput = null;
                            }
                        } else {
                            if(keyboardInput == null) keyboardInput = "";
                            // Appends the key's display label, so a digit or letter key adds its
                            // printed character.
                            keyboardInput += event.getDisplayLabel();
                        }
                    }
                }
            }
        }

        return super.onKeyUp(keyCode, event);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP is reported. The event is not consumed, so the default handling still
        // follows.
        if (AppContext.getInstance().getSharedStore().isUseRfIdReader()) {
            if (MotionEvent.ACTION_UP == event.getAction()) {
                EventsHandler.getInstance().onEvent(Arrays.asList(MOUSE_PREFIX+"UP"));

                logger.info("mouse input: up");
            }
        }

        return super.onTouchEvent(event);
    }

    public IAndroidAppContext getAppContext() {
        // Each call returns the shared singleton, so every method here uses the same app context.
        return AndroidAppContext.getInstance();
    }

    @Override
    public void onAttachedToWindow() {

        super.onAttachedToWindow();

        Window window = getWindow();
        // The 32-bit format and the window flag are set as soon as the window is attached;
        // setupWindow then applies the remaining flags.
        window.setFormat(PixelFormat.RGBA_8888);
        window.addFlags(SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        setupWindow();

        super.onAttachedToWindow();
    }

    // this handler is intended to restore window prefs that might get lost
    Runnable setupWindowHandler = new Runnable() {
        @Override
        public void run() {
            // Does nothing once stopped. If the last touch-down was within AUTOHIDE_DELAY it
            // reschedules instead: a touch 1000 ms before the run puts the setup off by another
            // 3000 ms.
            if(isStarted) {
                if(SystemClock.elapsedRealtime() - lastTouchTime > AUTOHIDE_DELAY)
                    setupWindow();
                else setupWindowDelayed();
            }
        }
    };

    Runnable statusUpdater = new Runnable() {
        @Override
        public void run() {
            // Refreshes the last playing time every 30000 ms while the presenter is started and
            // has a view. Once that is no longer so, the loop ends and only the next createScreen
            // starts it again.
            if(screenPresenter != null && screenPresenter.isStarted() && screenPresenter.getView() != null) {
                getAppContext().getPlayerStatus().updateLastPlayingTime();
                screenPresenter.getView().postDelayed(this, 30000);
            }
        }
    };

    RtDebugRenderer rtDebugRenderer;
    SurfaceRenderView rtDebugView;

    /**
     * Stops any earlier guard first, so at most one restarter and one monitor run. The restart
     * schedule and the keep-alive monitor are enabled independently.
     */
    private void runRestartGuard() {
        stopRestartGuard();

        if(getAppContext().getSharedStore().isRestartScheduleEnabled()) {
            guardRestarter = new ViewerActivityGuardRestarter(screenPresenter, this);
            guardRestarter.start();
        } else getAppContext().getLogger().info(this, "restart schedule is disabled");


        if(getAppContext().getSharedStore().isRestartKeepAlive()) {
            if (screenView != null) {
                screenAliveMonitor.start(screenView);
            }
        }
    }

    private void stopRestartGuard() {

        // Called from destroyScreen even when no guard was started; the monitor is stopped every
        // time.
        screenAliveMonitor.stop();

        if(guardRestarter != null) {
            getAppContext().getLogger().info(this, "removing restart schedule");
            guardRestarter.cancel();
            guardRestarter = null;
        }
    }

    /**
     * Default until onCreateInternal works it out from the display density.
     */
    int pixelPerCm = 65;

    private ViewerActivityGuardRestarter guardRestarter;

    /**
     * With asyncStart, onStartInternal is posted behind the pending onCreateInternal, so the
     * screen exists before it starts.
     */
    @Override
    protected void onStart() {
        logger.info("ViewerActivity onStart");

        super.onStart();

        if(asyncStart) {
            asyncStartHandler.post(new Runnable() {
                @Override
                public void run() {
                    onStartInternal();
                }
            });
        } else onStartInternal();

        isTerminated = false;
        logger.debug(getId()+" finished onStart (though the async part may be still running)");
    }

    /**
     * Cancels the restore monitor, rebuilds the screen if onStop removed the presenter, marks the
     * viewer started, reapplies the window setup and starts the presenter if it is not running
     * yet.
     */
    protected void onStartInternal() {
        logger.debug(getId()+" onStartInternal");

        // cancel the viewer restore monitor while the viewer is active
        restoreMonitorCancel();

        if(screenPresenter == null)
            createScreen();

        if(isLogDebug) {
            if (screenPresenter != null) {
                IAndroidAppContext appContext = getAppContext();
                logger.debug(getId() + " onStart " + appContext.getScreenPlaylistUrl(screenModel.getKey()) + " autoStart=" + appContext.getSharedStore().isAutoStart() + " updateInterval=" + appContext.getScreenUpdateInterval());
            } else logger.error(getId() + ": no screen created");
        }

        isStarted = true;

        setupWindow();

        if(screenPresenter != null && ! screenPresenter.isStarted()) {

            if(isLogDebug){
                logger.debug(getId()+" starting presenter");
            }

            screenPresenter.start();
        }

        logger.debug(getId()+" finished onStartInternal");
    }

    /**
     * super.onStop is called inside onStop(false) on each of its return paths.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onStop() {
        onStop(false);
    }

    /**
     * itWasAsync is true when a newer instance stops this one; then super.onStop is skipped and so
     * is the keep-screen-on check. If keep-screen-on is set and the screen is off, only the
     * presenter is removed and the instance stays live for the next onStart. Otherwise everything
     * is destroyed, the restore monitor is started and the instance is marked terminated.
     */
    protected void onStop(boolean itWasAsync) {
        logger.info("ViewerActivity onStop");
        if(isTerminated) {
            logger.debug(getId()+" is already terminated: exiting onStop");
            if(!itWasAsync)
                super.onStop(); // let's call super.onStop() nevertheless!!!
            return;
        }

        IAndroidAppContext appContext = getAppContext();

        appContext.getPlayerStatus().setPlayState(PlayerStatus.PlayState.stopped);

        if (isLogDebug) logger.debug(getId()+" onStop");

        // handle keep screen on
        if(!itWasAsync) {
            PowerManager powerMgr = (PowerManager) getSystemService(POWER_SERVICE);
            if (appContext.getSharedStore().keepScreenOn() && !(powerMgr.isScreenOn())) {
                if (isLogDebug)
                    logger.debug("screen is off and keep screen on is set, skipping stop");
                destroyScreen(false);
                isStarted = false;
                // let's call super.onStop() nevertheless!!!
                if (! itWasAsync) {
                    super.onStop();
                }
                return;
            }
        }

        destroyScreen(true);

        // let's call super.onStop() nevertheless!!!
        if(! itWasAsync) {
            super.onStop();
        }

        isStarted = false;

        // Started on every full stop, while onCreateInternal and onStartInternal cancel it only
        // when start on inactivity is enabled.
        restoreMonitorStart();

        if (isLogDebug) logger.debug(getId()+" finished onStop");
        isTerminated = true;
    }

    /**
     * dispatches the resume to the play state listeners
     */
    @Override
    protected void onResume() {
        // With asyncStart, the resume dispatch is posted behind the pending create and start.
        // Clearing the flag makes later resumes dispatch directly.
        if (isLogDebug) logger.debug(getId()+" onResume");

        super.onResume();

        if(asyncStart) {
            asyncStart = false;
            asyncStartHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatchOnResume();
                }
            });
        } else dispatchOnResume();

        if (isLogDebug) logger.debug(getId()+" finished onResume (though the async part may be still running)");
    }

    @Override
    protected void onPause() {

        if (isLogDebug) {
            logger.debug(getId()+" onPause");
            logger.trace(Log.getStackTraceString(new Exception("onPause stack trace")));
        }

        // Listeners are paused before super.onPause.
        dispatchOnPause();

        super.onPause();

        if (isLogDebug) logger.debug(getId()+" finished onPause");
    }


    // the last created viewer instance
    private static ViewerActivity lastViewer;

    @Override
    protected void onDestroy() {
        if (isLogDebug) logger.debug(getId()+" onDestroy");

        // If onStop already ended everything, the screen is not destroyed a second time.
        if(!isTerminated) {
            IAndroidAppContext appContext = getAppContext();

            appContext.getPlayerStatus().setPlayState(PlayerStatus.PlayState.stopped);

            destroyScreen(true);
        } else if (isLogDebug) logger.debug(getId()+" is already terminated: onDestroy won't destroy screen");

        super.onDestroy();
        if (isLogDebug) logger.debug(getId()+" finished onDestroy");
        isTerminated = true;
    }

    // maps the configured orientation, 'sensor' by default
    @Override
    public int getRequestedOrientation() {
        // The compare is case-sensitive, so a value like "landscape" also falls back to sensor.
        String confOrientation = getAppContext().getSharedStore().getRequestedOrientation();

        if("Sensor".equals(confOrientation))
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        else if("Landscape".equals(confOrientation))
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        else if("Portrait".equals(confOrientation))
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        else return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    }

    /**
     * Cancels any pending run before posting, so a burst of layout changes leads to one window
     * setup AUTOHIDE_DELAY after the last of them.
     */
    private void setupWindowDelayed() {
        if(isLogDebug) logger.debug("setupWindowDelayed");
        lastAttributes = getWindow().getAttributes();
        getWindow().getDecorView().removeCallbacks(setupWindowHandler);
        getWindow().getDecorView().postDelayed(setupWindowHandler, AUTOHIDE_DELAY);
    }

    int swipeToClickThreshold = 1000;
    /**
     * Minimum move in pixels from the touch-down point before a move counts as a swipe.
     */
    int swipeLengthThreshold = 20; // 20px

    WindowManager.LayoutParams lastAttributes;

    /**
     * Cancels a pending setup and stops the layout listener from scheduling new ones until
     * resumeAppBarHide.
     */
    @Override
    public void suspendAppBarHide() {
        getWindow().getDecorView().removeCallbacks(setupWindowHandler);
        suppressAppBarHide = true;
    }

    @Override
    public void resumeAppBarHide() {
        // Clears the block and applies the window setup right away instead of waiting for a layout
        // change.
        suppressAppBarHide = false;
        setupWindow();
    }

    /**
     * Sets full brightness, dimAmount 1.0, FLAG_FULLSCREEN in the attributes in every case, and
     * keep-screen-on. The extra layout and immersive flags are added only when isFullScreen is
     * set, and the system UI flags are set last.
     */
    private void setupWindow() {

        if(!inSetupWindow) {
            inSetupWindow = true;

            Window window = getWindow();
            WindowManager.LayoutParams attr = getWindow().getAttributes();

            attr.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
            attr.dimAmount = 1.0f;

            attr.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;

            window.setAttributes(attr);

            window.setFormat(PixelFormat.RGBA_8888);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (isFullScreen) {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                window.addFlags(SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }

            setupView();
            inSetupWindow = false;
        }
    }

    private Point getDisplaySize() {
        Point result = new Point();
        // getRealSize reports the whole display, including the areas used by system bars.
        getWindow().getWindowManager().getDefaultDisplay().getRealSize(result);
        return result;
    }

    /**
     * True until onCreateInternal reads the shared store setting.
     */
    private boolean isFullScreen = true;

    private void setupView() {
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();

        int systemUiFlags;
        // Full screen hides the status and navigation bars and adds immersive sticky on API 19 and
        // later; otherwise only the low-profile flag is set.
        if(isFullScreen) {
            systemUiFlags
                    = View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | getSystemUiFlagImmersiveSticky();

        } else systemUiFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;

        decorView.setSystemUiVisibility(systemUiFlags);
        decorView.setClipChildren(false);
    }

    private int getSystemUiFlagImmersiveSticky() {
        // Returns 0 below API 19, so the flag is not used on older releases.
        return Build.VERSION.SDK_INT >= 19 ? SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0;
    }

    private void restoreMonitorCancel() {
        // Cancels only when start on inactivity is enabled, while restoreMonitorStart always
        // starts the monitor.
        if(getSharedStore().isStartOnInactivity()) {
            IAndroidAppContext appContext = getAppContext();
            appContext.getApplicationServices().getViewerRestore().restoreMonitorCancel(this);
        }
    }

    private void restoreMonitorStart() {
        IAndroidAppContext appContext = getAppContext();
        appContext.getApplicationServices().getViewerRestore().restoreMonitorStart(getApplicationContext());
    }

    protected SharedStore getSharedStore() {
        // Read again on each call, so a changed setting is seen by the next event.
        return AppContext.getInstance().getSharedStore();
    }

    ////////// public API's
    
    public static boolean isFastRestart(Intent intent) {
        // Compares with the constant first, so an intent without an action gives false.
        return ACTION_FAST_RESTART.equals(intent.getAction());
    }

    public static void setFastRestart(Intent intent) {
        intent.setAction(ACTION_FAST_RESTART);
    }

    public ScreenPresenter getCurrentScreen() {
        // Null between destroyScreen and the next createScreen.
        return screenPresenter;
    }

    public String getId() {
        // Class name plus identity hash, e.g. "ViewerActivity#12345678", so log lines from an old
        // and a new instance can be told apart.
        return ViewerActivity.class.getSimpleName()+"#"+System.identityHashCode(this);
    }
}
