/*
 * Hosts one video file as a frame of stacked children: a player view, an optional cover image
 * showing a cached first frame, and, during reload loops, a paused older player kept beneath the
 * new one. init reads the transition and loop modes from the app context and builds the cover and,
 * in create-ahead mode, the player. beforeStart ensures a player exists, start (optionally delayed
 * to a synced clock time) plays it, and stop reports play time and tears everything down. Looping
 * is done by the device, by rewinding on completion, or by reload: a chain of posted Runnables
 * that replaces the player while isLoopRestartPending is set. A media-server death triggers a
 * bounded number of rebuilds, and listener events (prepared, before start, suspended, play end,
 * error) go to one IVideoPlayerListener.
 */
package com.evbetia.player.platform.impl.ui.view.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evbetia.player.app.RtDebug;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.platform.impl.media.FrameLoader;
import com.evbetia.player.platform.impl.media.FrameManager;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IVideoPresenterView;
import com.evbetia.player.ui.view.ScaleAlignment;
import com.evbetia.player.util.StringDateUtil;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.TimeCounter;
import com.evbetia.player.util.ntp.ClockTime;

import java.io.File;

public class VideoPresenterView extends FrameLayout {
	/**
	 * Player reported by the prepared and error callbacks; completion and prepared events are
	 * matched against it so events from a discarded player are ignored, and it is cleared whenever
	 * the player view is destroyed or suspended.
	 */
	MediaPlayer mediaPlayer = null;
	/**
	 * Measures play time: started on a non-loop start and on each rewind, then ended, reported and
	 * reset in reportPlayEnd.
	 */
	TimeCounter playCounter = new TimeCounter(1000);
	File media;
	ImageView coverImage;
	Bitmap coverBitmap;
	private static final int MAX_RESTART_COUNT = 3;
	/**
	 * Counts media-server-died rebuilds since the last init; onError checks it before
	 * incrementing, so at most MAX_RESTART_COUNT rebuilds happen before the error is reported.
	 */
	int restartErrorCount = 0;

	private boolean isLooping = true;
	/**
	 * Set by suspend; while true, onCompletion no longer restarts playback.
	 */
	private boolean isLoopingSuspended = false;
	/**
	 * True from the moment a reload loop replaces the player until the new player's start; while
	 * set, onPrepared posts loopRestartPlayInvoker instead of firing prepared events.
	 */
	private boolean isLoopRestartPending = false;
	/**
	 * True between start and stop; start ignores repeated non-loop calls while it is set.
	 */
	boolean _isStarted = false;
	boolean isSuspended;
	/**
	 * One-shot latch so the listener's onPrepared fires at most once per presenter.
	 */
	boolean isPrepared;
	IVideoPresenterView.IVideoPlayerListener playListener = null;
	boolean keepAspectRatio = true;
	int scaleGravity = Gravity.CENTER;
	boolean createViewLayout = true;
	Drawable backgroundDrawable = null;
	String error = null;
	/**
	 * Both modes are replaced with the app context values in createVideoView.
	 */
	VideoTransitionMode transitionMode = VideoTransitionMode.PERFORMANCE;
	VideoLoopMode loopMode = VideoLoopMode.REWIND;
	boolean isCompatibilityMode;
	boolean isCoverEnabledMode = false;
	boolean isCreateAheadMode = false;
	/**
	 * Set when onBeforeStart must wait for the player to be prepared; onPrepared fires it and
	 * clears the flag.
	 */
	boolean pendingListenerBeforeStart;
	/**
	 * Negative means no volume was set; only values of zero or more are passed to a player.
	 */
	float volume = -1;
    ObjectLogger log = new ObjectLogger(AppContext.logger(), this);
	final VideoPresenterViewBridge viewBridge = new VideoPresenterViewBridge(this);
	VideoPlayerView view;
	/**
	 * Previous player, paused and kept under the current one during a create-ahead reload loop
	 * until cover removal destroys it.
	 */
	VideoPlayerView suspendedView=null;
	IAndroidAppContext appContext = AndroidAppContext.getInstance();

	/**
	 * Layout inputs from the root; they stay zero until set, and updateFrameViewLayout scales only
	 * when both scale factors are positive.
	 */
	float unscaledWidth;
	float unscaledHeight;
	float rootScaleX;
	float rootScaleY;
	
	/**
	 * One-shot layout refresh posted by updateRootScale; it drops its reference after the first
	 * run, so running it again does nothing.
	 */
	protected static class LayoutUpdater implements Runnable {
		protected VideoPresenterView view;

		public LayoutUpdater(VideoPresenterView view) {
			this.view = view;
		}

		@Override
		public void run() {
			VideoPresenterView v = view;
			if (v != null) {
				v.updatePlayerViewLayout();
				this.view = null;
			}
		}

	}

	/**
	 * The presenter fills its parent; the child views get their own sizes in
	 * updateFrameViewLayout.
	 */
	public VideoPresenterView(Context context, File media, Drawable backgroundDrawable) {
		super(context);
		this.media = media;
		this.backgroundDrawable = backgroundDrawable;
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	public VideoPresenterView(Context context, File media) {
		this(context, media, null);
	}

	public VideoPresenterViewBridge getVideoViewBridge() {
		return viewBridge;
	}

	protected void setCoverEnabled(boolean isCoverEnabledMode) {
		this.isCoverEnabledMode = isCoverEnabledMode;
	}
	public void setPlayListener(IVideoPresenterView.IVideoPlayerListener playListener) {
		this.playListener = playListener;
	}

	protected VideoTransitionMode getVideoTransitionMode() {
		return appContext.getVideoTransitionMode();
	}
	
	protected VideoLoopMode getVideoLoopMode() {
		return appContext.getVideoLoopMode();
	}
	
	protected int getVideoTransitionCompDelay()
	{
		return appContext.getSharedStore().videoTransitionCompDelay();
	}
	
	protected int getVideoTransitionCompCount()
	{
		return appContext.getSharedStore().videoTransitionCompCount();
	}

	protected boolean getVideoTransitionCompAuto()
	{
		return appContext.getSharedStore().videoTransitionCompAuto();
	}
	
	protected boolean isVideoTransitionWaitInit() {
		return appContext.getSharedStore().isVideoTransitionWaitInit();
	}
	
	/**
	 * Acts only when no player view exists and media is set. The cover is set up only before start
	 * and only when a cached first frame exists, otherwise cover mode is off. Create-ahead builds
	 * the player now, hidden in compatibility mode. In compatibility mode without a cover,
	 * prepared fires at once; otherwise it comes from the cover loader or the player's prepared
	 * callback.
	 */
	protected void createVideoView() {
		if (view == null && media != null) {
            log.debug("createVideoView: creating video view on "+ media.getName());
            transitionMode=getVideoTransitionMode();
			loopMode = getVideoLoopMode();
			if(!loopMode.isLoopEnabled()) {
				isLooping=false;
			}
			isCompatibilityMode=transitionMode.isCompatibilityMode();
            if(log.isLogTrace()) {
				log.trace("coverCompatibilityMode:"+isCompatibilityMode);
			}
			// Makes the file readable by all users; a failure is only logged and creation
			// continues.
			if(!media.setReadable(true, false)) {
				log.debug("can't set file readable");
			}

			if (transitionMode.isCoverEnabled() && !isStarted()) {
				FrameManager manager = getFrameManager();
                FrameLoader loader = manager.createFrameLoader(media, 0);
                if (loader.cacheImageExists()) {
					setCoverEnabled(transitionMode.isCoverEnabled());
					loadCover(manager,loader);
				} else {
					setCoverEnabled(false);
				}
			}
            if(log.isLogTrace()) {
                log.trace("coverEnabled:" + isCoverEnabledMode);
            }
            // Create-ahead is fixed here per creation, so start and the loop chain see the mode of
            // the last init.
            isCreateAheadMode = transitionMode.isCreateAheadMode();
			if (isCreateAheadMode) {
				createPlayerView();
				if(isCompatibilityMode) {
					view.setAlpha(0.0f);
				}
			}
			if(isCompatibilityMode) {
				if(isCoverEnabledMode)
					createCoverImage();
				else {
					firePrepared();
				}
			}
		} else if(view !=null)
		{
			log.debug("createVideoView: already created, skipping");
		}
	    else if(media==null) {
			log.debug("createVideoView: no media, skipping");
		}
	    else {
			log.debug("createVideoView: no parent view, skipping");
	    }
    }
    
    /**
     * Added last, so the cover is drawn above the player view; FIT_XY is replaced by
     * updateFrameViewLayout whenever root scaling applies.
     */
    protected void createCoverImage() {
        coverImage=new ImageView(getContext());
        createPlacementLayout(coverImage);
        coverImage.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(coverImage);
    }

    /**
     * Builds and wires a new player: layout, listeners, media path, background drawable, device
     * looping, monitor settings and any stored volume.
     */
    protected void createPlayerView() {
    	view = createPlayerViewInstance();
    	updatePlayerViewLayout();
		view.setKeepAspectRatio(isKeepAspectRatio());
    	view.setFocusable(false);
    	view.setZOrderMediaOverlay(false);
    	view.setZOrderOnTop(false);
    	view.setOnErrorListener(onErrorListener);
        
    	view.setOnPreparedListener(onPreparedListener);
    	view.setOnCompletionListener(onCompletionListener);

        view.setVideoPath(media.getAbsolutePath());
    	view.setTransitionDrawable(backgroundDrawable);
    	// Device looping only when looping is on and the loop mode hands it to the device; the
    	// other loop modes are driven from onCompletion.
    	view.setLooping(isLooping && loopMode.isLoopByDevice());
    	view.setMonitorParams(getVideoTransitionCompAuto(), getVideoTransitionCompDelay(), getVideoTransitionCompCount());
    	if(volume>=0) {
    		view.setVolume(volume);
    	}
    	// keep a suspended view below the new one
    	int index=0;
		// Index 0 puts the player under any cover image; with a suspended player at index 0, index
		// 1 puts the new one above it but still under the cover.
		if(suspendedView!=null)
			index=1;

		addView(view, index);
    }
    
    /**
     * Cancels every pending rewind, loop and error runnable first so none runs against the player
     * being dropped, and detaches the listeners before stopping so the old player's callbacks no
     * longer reach this presenter. mediaPlayer is cleared even when no view exists.
     */
    protected void destroyVideoView() {
    	if(view!=null) {
	        log.debug("destroy VideoView: removing and stopping video ("+media.getName()+")"+" "+" mp instance "+mediaPlayer);
	        
	        removeCallbacks(videoRewindInvoker);
	        removeCallbacks(loopRestartInitiateInvoker);
	        removeCallbacks(loopRestartRecreateInvoker);
	        removeCallbacks(loopRestartCreateInvoker);
	        removeCallbacks(loopRestartPlayInvoker);
	        removeCallbacks(errorRestartInvoker);

			view.setOnErrorListener(null);
	        view.setOnPreparedListener(null);
	        view.setOnCompletionListener(null);
	        view.stopPlayback();
	        if(view.getParent()!=null) {
	        	((ViewGroup)view.getParent()).removeView(view);
	        }
	        view=null;
    	}
		mediaPlayer = null;
    }

	/**
	 * Like destroyVideoView, but the player is paused and left attached as suspendedView, so its
	 * last frame stays on screen under the new player; pending runnables are not cancelled here.
	 */
	protected void suspendVideoView() {
		if(view!=null) {
			log.debug("destroy VideoView: removing and stopping video ("+media.getName()+")"+" "+" mp instance "+mediaPlayer);
			view.setOnErrorListener(null);
			view.setOnPreparedListener(null);
			view.setOnCompletionListener(null);
			view.pause();
			suspendedView=view;
			view=null;
		}
		mediaPlayer = null;
	}

	/**
	 * Hidden with alpha 0 before removal, then detached from whatever parent holds it.
	 */
	protected void destroySuspendedView() {
		if(suspendedView!=null) {
			suspendedView.setAlpha(0.0f);
			if(suspendedView.getParent()!=null) {
				((ViewGroup)suspendedView.getParent()).removeView(suspendedView);
			}
			suspendedView=null;
		}
	}
    /**
     * Each call gives a new manager; loadCover receives the same one that created the loader.
     */
    protected FrameManager getFrameManager() {
        return new FrameManager();
    }

    /**
     * Receives the cached cover frame. A new bitmap recycles the previous one only if it is a
     * different object, is pushed to the cover image and the player, and triggers a relayout
     * because getVideoWidth and getVideoHeight fall back to the bitmap size. A null result turns
     * cover mode off; prepared fires in both cases.
     */
    FrameManager.OnFrameReady coverReadyListener = new FrameManager.OnFrameReady() {
		@Override
		public void onFrameReady(Bitmap result) {
			if(result!=null) {
				Bitmap oldBitmap = coverBitmap;
				if (oldBitmap != null && oldBitmap != result) {
					oldBitmap.recycle();
				}
				coverBitmap=result;
	            if(coverImage!=null) {
	            	coverImage.setImageBitmap(coverBitmap);
	            }
	            if (view != null) {
	                view.setCover(coverBitmap);
	            }
	            updatePlayerViewLayout();
				log.debug("loading cover for '" +(!isSuspended?"prepare":"suspend")+ "' ready");
			} else {
				log.warning("no cover for '" +(!isSuspended?"prepare":"suspend")+ "' ready");
	            setCoverEnabled(false);
			}
			firePrepared();
        }        
	};

	/**
	 * Only a first-frame cover for a presenter that is not suspended is supported; any other
	 * request throws before loading starts.
	 */
	protected void loadCover(FrameManager manager,FrameLoader loader) {
		if(isSuspended || loader.getTargetPosition()!=0L) {
			throw new RuntimeException("middle cover not supported");
		}
		if(log.isLogDebug()) {
			log.debug("loading cover for '" +(isSuspended ? "suspend" : "prepare") + "' at position "+loader.getTargetPosition());
		}

		manager.loadCachedFrame(loader, this, AppContext.getInstance().getUpdateManager(), coverReadyListener);
	}

	protected VideoPlayerView createPlayerViewInstance() {
		return new VideoPlayerView(getContext());
	}

	/**
	 * Skipped when the caller set createViewLayout to false and manages the child's layout itself.
	 */
	protected void createPlacementLayout(View view) {
		if(createViewLayout) {
			FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
			params.gravity=scaleGravity;
			view.setLayoutParams(params);
		}
	}
	
	/**
	 * Marks the presenter prepared and notifies the listener only on the first call; later calls
	 * only log.
	 */
	protected void firePrepared() {
		boolean prepared = isPrepared;
		isPrepared=true;
		if(!prepared) {
			if (playListener != null) {
				if (log.isLogDebug()) {
					log.debug("firePrepared: calling listener");
				}
				playListener.onPrepared();
			}
		} else {
			if (log.isLogDebug()) {
				log.debug("firePrepared: already prepared");
			}
		}
	}
	
	private void fireSuspended() {
		isSuspended=true;
		if (playListener != null) {
			playListener.onSuspended();
		}
	}
    
    /**
     * A previous player, its suspended predecessor and the play counter are reset only when a
     * player view exists; the restart count is always reset before the view is created again.
     */
    public void init() {
		if(view!=null) {
			playCounter.reset();
			destroySuspendedView();
			destroyVideoView();
		}
		restartErrorCount=0;
		createVideoView();
	}
	/**
	 * Transitions into this presenter are possible only when a cover is shown.
	 */
	public boolean canTransitTo() {
    	return isCoverEnabledMode;
    }
	/**
	 * Stops all looping: device looping is turned off and pending rewind and loop-create steps are
	 * dropped. An already suspended presenter with a listener only repeats onSuspended; otherwise
	 * withCover true throws and false marks it suspended and notifies.
	 */
	public void suspend(boolean withCover)
	{
		isLoopingSuspended = true;
		if(view!=null) {
			view.setLooping(false);
		}
		removeCallbacks(videoRewindInvoker);
		removeCallbacks(loopRestartCreateInvoker);
    	if(isSuspended && playListener!=null) {
    		playListener.onSuspended();
    	} else {
    		if(withCover) {
    			throw new RuntimeException("suspended cover not supported yet");
    		} else {
    			fireSuspended();
    		}
    	}
	}
    /**
     * Builds the player if none exists and hands it the cover bitmap; the reload loop chain calls
     * this too to build the replacement player.
     */
    public void beforeStart() {
        if(view==null) {
        	createPlayerView();
			if (coverBitmap != null) {
				view.setCover(coverBitmap);
			}
        }
    }
	public void start() {
		start(false);
	}

	private static String getLoopLogPrefix(boolean loop) {
		return loop ?"loop " :"";
	}

	/**
	 * Runs once per start unless loop is true, which the reload chain uses to start the new
	 * player. A missing player or media records an error and returns. The play counter starts only
	 * on a first start without an earlier error. Playback starts at once only with no delay in
	 * create-ahead mode; otherwise the view is hidden (unless create-ahead) and the start is
	 * posted, e.g. delay 0 without create-ahead still goes through postDelayed.
	 */
	public void start(boolean loop) {
		isLoopRestartPending = false;
		if (!_isStarted || loop) {
			_isStarted = true;
			String loopPrefix = getLoopLogPrefix(loop);
			if (log.isLogDebug()) {
				log.debug(loopPrefix+"video start " + media);
			}
			if (view == null || media == null) {
				log.error(loopPrefix+"video is not initialized: init was not called prior to start or media is not set, skip starting");
				error = "video is not initialized";
				return;
			}
			if (!loop && error == null) {
				playCounter.start();
			}
			if (isCompatibilityMode) {
				view.setOnCoverRemoveListener(view -> onCoverRemove(view));
				if (isCreateAheadMode) {
					view.setAlpha(1.0f);
				}
			}
			long delay = 0;
			if(!loop) {
				delay = computeStartDelay();
			}
			if(delay==0 && isCreateAheadMode) {
				videoViewStart( loop);
			} else {
				if (!isCreateAheadMode) {
					view.setAlpha(0.0f);
				}
				if(isCoverEnabledMode && playListener != null) {
					playListener.onBeforeStart();
				}
				postDelayed(() -> {
					// Checked again when the post runs because stop may have come in between.
					if (_isStarted && view != null) {
						videoViewStart(loop);
					}
				}, delay);
			}
		}
	}
	/**
	 * Milliseconds until the synced start time, or 0 when sync is off, no target is set or the
	 * target has passed. Example: syncStartTime 10500 and clock time 10000 give 500; a clock time
	 * of 11000 gives -500, clamped to 0.
	 */
	long computeStartDelay() {
		long delay=0;
		if (AppContext.getInstance().isClockSyncMode()) {
			if (syncStartTime > 0) {
				delay = syncStartTime - AppContext.getInstance().getClockTime();
				if (delay < 0) {
					delay = 0;
				}
				if (RtDebug.isActive(this)) {
					RtDebug.setAction(this,
							"start: post delay=" + delay + (syncStartTime > 0 ? (" syncTime=" +
									StringDateUtil.formatDateTime((syncStartTime)) + " (N" + ClockTime.formatLogTime(syncStartTime) + ")") : " (no sync time)"));
				}
			}
		}
		return delay;
	}
	/**
	 * How long the player's start call took on the last non-loop start, reported as the sync
	 * latency offset.
	 */
	private long startLatency = 0;

	long getSyncLatencyOffset() {
		return startLatency;
	}
	/**
	 * Starts the player unless the presenter is suspended. On a non-loop start without a cover,
	 * onBeforeStart fires here, unless wait-init is on and the player is not yet prepared and has
	 * no error; then onPrepared fires it later through pendingListenerBeforeStart.
	 */
	void videoViewStart(boolean loop) {
		if(!isSuspended) {
			if (RtDebug.isActive(this)) {
				RtDebug.setAction(this, getLoopLogPrefix(loop)+"video start");
			} else {
			    if(log.isLogTrace()) {
				    log.trace(getLoopLogPrefix(loop)+"start: view start");
			    }
			}
			long startTime = loop?0:SystemClock.elapsedRealtime();
			view.start();
			if(!loop) {
				startLatency = SystemClock.elapsedRealtime() - startTime;
			}
			if (RtDebug.isActive(this)) {
				RtDebug.setAction(this, getLoopLogPrefix(loop)+"video started, playback ready: " + ((mediaPlayer != null)));
			}
			if (playListener != null) {
				if(!isCoverEnabledMode && !loop) {
					if (mediaPlayer == null && error == null && isVideoTransitionWaitInit()) {
						pendingListenerBeforeStart = true;
					} else {
						pendingListenerBeforeStart = false;
						playListener.onBeforeStart();
					}
				}
			}
		} else {
			log.debug(getLoopLogPrefix(loop)+"start: skipping, view is suspended");
		}
	}
	/**
	 * Called by the player in compatibility mode when its own cover goes. With a cover image: drop
	 * the suspended view, show the player, and after 40 ms hide the cover; reload looping keeps
	 * the hidden image so loopRestartInitiateInvoker can show it again. Without one: relayout,
	 * show the player (10 ms later if the layout changed), then hide the suspended view after 10
	 * ms more and remove it after 100 ms more, 120 ms in all.
	 */
	private void onCoverRemove(VideoPlayerView view) {
		if(log.isLogDebug()) {
			log.debug("onCoverRemove: removing cover at position " + view.getCurrentPosition());
		}
		if(coverImage!=null) {
		    destroySuspendedView();
			if(view.getAlpha()!=1.0f) {
				view.setAlpha(1.0f);
			}
			view.postDelayed(() -> {
				if(coverImage!=null) {
					coverImage.setVisibility(View.INVISIBLE);
					if(!loopMode.isLoopByReload()) {
						removeView(coverImage);
						coverImage=null;
					} 
				}
    		}, 40);
		} else {
            Runnable hideSuspendedView = ()->{
				if(view!=null) {
					if(view.getAlpha()!=1.0f) {
						view.setAlpha(1.0f);
					}
					if(suspendedView!=null) {
						view.postDelayed(()->{
							if(suspendedView!=null) {
								suspendedView.setAlpha(0.0f);
								suspendedView.setVisibility(View.INVISIBLE);
								view.postDelayed(()->destroySuspendedView(),100);
							}
						}, 10);
					}
				} else {
		            destroySuspendedView();
				}
            };
			if(updateFrameViewLayout(view)) {
				view.postDelayed(hideSuspendedView, 10);
			} else {
				hideSuspendedView.run();
			}
		}
	}
	/**
	 * Reports play time only if started, then removes both players and recycles the cover bitmap.
	 */
	public void stop() {
		isLoopRestartPending   = false;

		if (_isStarted) {
			reportPlayEnd();
			_isStarted = false;
		}
		destroySuspendedView();
		destroyVideoView();
		Bitmap coverBitmap = this.coverBitmap;
		if (coverBitmap != null) {
			coverBitmap.recycle();
			this.coverBitmap = null;
		}
	}

	public boolean isStarted() {
		return _isStarted;
	}
	/**
	 * The listener is told only when the counter has a positive count; the counter is reset either
	 * way, so a second call reports nothing.
	 */
	protected void reportPlayEnd()
	{
		playCounter.end();
		if(playCounter.getCount()>0 && playListener!=null) {
			playListener.onPlayEnd(playCounter);
		}
		playCounter.reset();
	}

	public TimeCounter getPlayerCounter() {
		return playCounter;
	}

	/**
	 * Transitions away are refused at loop boundaries.
	 */
	public boolean canTransitFrom(boolean loop)
	{
		return !loop;
	}

	OnPlayerErrorListener onErrorListener = new OnPlayerErrorListener(this);

	/**
	 * A media-server death while started, with a player and fewer than MAX_RESTART_COUNT earlier
	 * attempts, schedules a rebuild 10 ms later: attempts 1, 2 and 3 rebuild, and a fourth death
	 * is reported. Any other error resets the counter, records its text, notifies the listener
	 * and, without a cover, fires prepared so a waiting listener still gets it. Returning true
	 * marks the error handled, so MediaPlayer does not call the completion listener.
	 */
	static class OnPlayerErrorListener implements MediaPlayer.OnErrorListener {
		protected VideoPresenterView thisPlayer;

		public OnPlayerErrorListener(VideoPresenterView player) {
			super();
			this.thisPlayer = player;
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			thisPlayer.removeCallbacks(thisPlayer.errorRestartInvoker);
			thisPlayer.removeCallbacks(thisPlayer.videoRewindInvoker);
			thisPlayer.mediaPlayer = mp;
			if (thisPlayer.isStarted() && thisPlayer.mediaPlayer != null && what==MediaPlayer.MEDIA_ERROR_SERVER_DIED && thisPlayer.restartErrorCount < MAX_RESTART_COUNT) {
				thisPlayer.restartErrorCount++;
				thisPlayer.error = "mediaserver died,  attempt " + thisPlayer.restartErrorCount + " to recreate video " + thisPlayer.media.getName();
				thisPlayer.log.error(thisPlayer.error);
				thisPlayer.postDelayed(thisPlayer.errorRestartInvoker, 10);
				return true;
			}
			thisPlayer.playCounter.reset();
			thisPlayer.error = getVideoErrorText(mp, what, extra);
			thisPlayer.log.error("could not play video " + thisPlayer.media.getName() + ", " + thisPlayer.error);
			if (thisPlayer.playListener != null) {
				thisPlayer.playListener.onPlayError(thisPlayer.error, what, extra);
			}
			if (!thisPlayer.isCoverEnabledMode && !thisPlayer.isPrepared) {
				thisPlayer.firePrepared();
			}
			return true;
		}

	}

	OnPlayerPreparedListener onPreparedListener = new OnPlayerPreparedListener(this);
	
	/**
	 * Accepts the callback only while a player view exists and no other player is recorded,
	 * clearing any earlier error. During a reload loop it posts the play step instead of firing
	 * events; otherwise it fires prepared (without a cover) and any deferred onBeforeStart. A
	 * rejected callback clears mediaPlayer and ends the play counter.
	 */
	static class OnPlayerPreparedListener implements MediaPlayer.OnPreparedListener {

		protected VideoPresenterView thisPlayer;
		OnPlayerPreparedListener(VideoPresenterView player) {
			this.thisPlayer=player;
		}
		@Override
		public void onPrepared(MediaPlayer mp) {
			MediaPlayer old = null;
			if (thisPlayer.view != null && ((old = thisPlayer.mediaPlayer) == null || old == mp)) {
				thisPlayer.error = null;
				thisPlayer.mediaPlayer = mp;
				if (thisPlayer.log.isLogDebug()) {
					thisPlayer.log.debug("onPrepareListener video ready " + thisPlayer.media.getName() + " mp instance " + mp);
				}
				if (!thisPlayer.isLoopRestartPending) {
					if (RtDebug.isActive(this)) {
						RtDebug.setAction(this, "playback ready: " + ((mp != null)));
					}
					if(!thisPlayer.isCoverEnabledMode && !thisPlayer.isPrepared) {
						thisPlayer.firePrepared();
					}
					if(thisPlayer.pendingListenerBeforeStart) {
						thisPlayer.pendingListenerBeforeStart = false;
						if(thisPlayer.playListener!=null) {
							thisPlayer.playListener.onBeforeStart();
						}
					}
				} else {
					thisPlayer.post(thisPlayer.loopRestartPlayInvoker);
				}
			} else {
				thisPlayer.log.error("onPrepareListener: no view or not started");
				thisPlayer.mediaPlayer = null;
				thisPlayer.playCounter.end();
			}
		}
	}
	
	OnPlayerCompletionListener onCompletionListener = new OnPlayerCompletionListener();

	/**
	 * Inner class so it reads the presenter's loop flags and runnables directly; events from any
	 * player other than mediaPlayer are ignored. Each completion reports play time; then, when
	 * started, looping, not suspended and not device-looped, it rewinds after 10 ms or, in reload
	 * mode, pauses and starts the reload chain unless one is already pending.
	 */
	class OnPlayerCompletionListener implements MediaPlayer.OnCompletionListener {

		protected VideoPresenterView thisPlayer = VideoPresenterView.this;

		@Override
		public void onCompletion(MediaPlayer mp) {
			if(thisPlayer.mediaPlayer!=null && thisPlayer.mediaPlayer==mp){
				if (log.isLogDebug()) {
					log.debug("onCompletion: video completed " + media.getName() + " mp instance " + mp);
				}
				thisPlayer.reportPlayEnd();
				if(thisPlayer.isStarted() && thisPlayer.isLooping && !isLoopingSuspended && !loopMode.isLoopByDevice()) {
					if (log.isLogDebug()) {
						log.debug("restarting video");
					}
					if(!loopMode.isLoopByReload()) {
						if(log.isLogDebug()) {
							log.debug("onCompletion: looping by rewind");
						}
						thisPlayer.postDelayed(videoRewindInvoker, 10);
					} else {
						// skip if a loop restart is already in progress
						if(!isLoopRestartPending) {
							if (log.isLogDebug()) {
								log.debug("onCompletion: looping by destroy");
							}
							if (view != null) {
								view.pause();
							}
							thisPlayer.post(loopRestartInitiateInvoker);
						}
					}
				}
			} 
		}
	}
	/**
	 * Rebuilds after a media-server death: both players are removed, and 100 ms later the video
	 * view is created again if the presenter is still started. The restart count is not reset
	 * here, so a later death can still exhaust it.
	 */
	Runnable errorRestartInvoker = new Runnable() {
		@Override
		public void run() {
			if(isStarted()) {
				if (restartErrorCount <= MAX_RESTART_COUNT) {
					log.debug("RestartOnErrorInvoker: restarting video on error (attempt " + restartErrorCount + ")");
					destroySuspendedView();
					destroyVideoView();
					postDelayed(new Runnable() {

						@Override
						public void run() {
							if (isStarted()) {
								createVideoView();
							}
						}
					}, 100);
				}
			} else {
				log.debug("RestartOnErrorInvoker: not in started state, skipping");
			}
		}
	};
	
	/**
	 * Rewinding restarts the play counter so each loop pass is reported on its own.
	 */
	Runnable videoRewindInvoker = new Runnable() {
		@Override
		public void run() {
			if(isStarted()) {
				log.debug("rewinding video");
				playCounter.start();
				view.rewind();
			} else {
				log.debug("not in started state, skip rewind");
			}
		}
	};
	
	/**
	 * First reload step: shows the cover bitmap over the paused player, creating and sizing the
	 * cover image if none exists, and hides the player unless create-ahead reload keeps it visible
	 * beneath. Posting the next step defers teardown to a later message, after the cover has been
	 * made visible.
	 */
	Runnable loopRestartInitiateInvoker = new Runnable() {
		@Override
		public void run() {
			if(isStarted()) {
				log.debug("destroying video view");
				if(coverBitmap!=null) {
					if(coverImage==null) {
						createCoverImage();
						if(coverImage!=null) {
							updateCoverImageScale();
							coverImage.setImageBitmap(coverBitmap);
						}
					}
					if(coverImage!=null) {
						coverImage.setVisibility(View.VISIBLE);
					}
				}
				if(!loopMode.isLoopByReloadCreateAhead()) {
					view.setAlpha(0);
				}
				// without a cover image, recreate right away instead of on the next message
				if(coverImage==null && loopMode.isLoopByReloadCreateAhead()) {
					loopRestartRecreateInvoker.run();
				} else {
					post(loopRestartRecreateInvoker);
				}
			} else {
				log.debug("not in started state, skip loop");
			}
			
		}
	};
	/**
	 * Second reload step: create-ahead reload keeps the old player paused as suspendedView, other
	 * modes destroy it. While started it marks the restart pending and builds the new player
	 * hidden at once in create-ahead modes (hiding the cover outside compatibility mode), or 10 ms
	 * later via loopRestartCreateInvoker; the new player's prepared callback then posts
	 * loopRestartPlayInvoker.
	 */
	Runnable loopRestartRecreateInvoker = new Runnable() {
		@Override
		public void run() {
			if(loopMode.isLoopByReloadCreateAhead() && _isStarted) {
				suspendVideoView();
			} else {
				destroyVideoView();
			}
			if(_isStarted) {
				isLoopRestartPending=true;
				if(isCreateAheadMode || loopMode.isLoopByReloadCreateAhead()) {
					beforeStart();
					if(loopMode.isLoopByReloadCreateAhead()) {
						view.setAlpha(0);
					}
					if(!isCompatibilityMode) {
						ImageView view = coverImage;
						if (view != null) {
							view.setVisibility(View.INVISIBLE);
						}
					}
				} else {
					postDelayed(loopRestartCreateInvoker, 10);
				}
			}
		}
	};

	/**
	 * Runs only if the restart is still pending; stop clears the flag, so a late run builds
	 * nothing.
	 */
	Runnable loopRestartCreateInvoker = new Runnable() {
		@Override
		public void run() {
			if(isLoopRestartPending) {
				log.debug("creating video view");
				beforeStart();
				view.setAlpha(0);
			} else {
				log.debug("not in loop pending state, skip loop");
			}
		}
	};
	/**
	 * Last reload step: restarts through start(true), which skips the sync delay and the counter
	 * start; the pending flag is cleared even if the presenter was stopped.
	 */
	Runnable loopRestartPlayInvoker=new Runnable() {
		
		@Override
		public void run() {
			if(_isStarted && isLoopRestartPending) {
				start(true);
			}
			isLoopRestartPending=false;
		}
	};
	/**
	 * The what code is checked first; only when it is not recognised is extra mapped. Unknown
	 * combinations give both numbers, e.g. what 1 and extra 5 give "1,5".
	 */
	public static String getVideoErrorText(MediaPlayer mp, int what, int extra) {
		String whatText = null;
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			whatText = "mediaserver died";
			break;
			
		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			whatText = "format does not support streaming";
			break;
		default:
			break;
		}
		if(whatText==null) {
			switch (extra) {
			case MediaPlayer.MEDIA_ERROR_IO:
				whatText = "media io error";
				break;

			case MediaPlayer.MEDIA_ERROR_MALFORMED:
				whatText = "corrupted file or codec mismatch";
				break;

			case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
				whatText = "unsupported codec";
				break;

			case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
				whatText = "framework timeout";
				break;
			
			case Integer.MIN_VALUE:
				whatText = "decode timeout or corrupted video";
				break;
				
			default:
				whatText = what+","+extra;
				break;
			}
		}
		return whatText;
	}

	public File getMedia() {
		return this.media;
	}

	public VideoPlayerView getVideoView() {
		return view;
	}
	
	public boolean isKeepAspectRatio() {
		return keepAspectRatio;
	}

	public void setKeepAspectRatio(boolean keepAspectRatio) {
		this.keepAspectRatio = keepAspectRatio;
	}

	public void setScaleGravity(int scaleGravity) {
		this.scaleGravity = scaleGravity;
	}

	public int getScaleGravity() {
		return scaleGravity;
	}

	public void setCreateViewLayout(boolean createViewLayout) {
		this.createViewLayout = createViewLayout;
	}
	public boolean isCreateAheadMode() {
		return isCreateAheadMode;
	}
	
	/**
	 * The value is stored even if negative, so a player created later receives it in
	 * createPlayerView.
	 */
	public void setVolume(float volume) {
		this.volume=volume;
		if(volume>=0 && view!=null) {
			view.setVolume(volume);
		}
	}
	/**
	 * With a player present, the new values are stored and the relayout is deferred 10 ms through
	 * a LayoutUpdater; without one, setRootScale applies them at once. Unchanged values do
	 * nothing.
	 */
	public void updateRootScale(float unscaledWidth, float unscaledHeight, float rootScaleX, float rootScaleY) {
		if (this.unscaledWidth != unscaledWidth || this.unscaledHeight != unscaledHeight || this.rootScaleX != rootScaleX || this.rootScaleY != rootScaleY) {
			VideoPlayerView view = this.view;
			if (view != null) {
				this.unscaledWidth = unscaledWidth;
				this.unscaledHeight = unscaledHeight;
				this.rootScaleX = rootScaleX;
				this.rootScaleY = rootScaleY;
				view.postDelayed(new LayoutUpdater(this), 10);
			} else {
				setRootScale(unscaledWidth, unscaledHeight, rootScaleX, rootScaleY);
			}
		}
	}
	public void setRootScale(float unscaledWidth, float unscaledHeight, float rootScaleX, float rootScaleY) {
		if (this.unscaledWidth != unscaledWidth || this.unscaledHeight != unscaledHeight || this.rootScaleX != rootScaleX || this.rootScaleY != rootScaleY) {
			this.unscaledWidth = unscaledWidth;
			this.unscaledHeight = unscaledHeight;
			this.rootScaleX = rootScaleX;
			this.rootScaleY = rootScaleY;
			updatePlayerViewLayout();
		}
	}

	/**
	 * Lays out both the player and the cover image from the current root scale.
	 */
	protected void updatePlayerViewLayout() {
		updateFrameViewLayout(getVideoView());
        updateCoverImageScale();
    }
	
	/**
	 * Prefers the player's reported width, falls back to the cover bitmap width, and returns 0
	 * when neither is known; getVideoHeight works the same way for height.
	 */
	protected int getVideoWidth() {
		int w=0;
		VideoPlayerView view=this.view; 
		if(view!=null) {
			w=view.getVideoWidth();
			if(w>0) {
				return w;
			}
		}
		Bitmap coverBitmap = this.coverBitmap;
		if(coverBitmap!=null) {
			w = coverBitmap.getWidth();
		}
		return w;
	}
	
	protected int getVideoHeight() {
		int h=0;
		VideoPlayerView view=this.view; 
		if(view!=null) {
			h=view.getVideoHeight();
			if(h>0) {
				return h;
			}
		}
		Bitmap coverBitmap = this.coverBitmap;
		if(coverBitmap!=null) {
			h = coverBitmap.getHeight();
		}
		return h;
	}

	/**
	 * Sizes a child and returns true only if its layout was changed. With root scaling, the box is
	 * the unscaled size times the root scale and the view is scaled by its inverse. Example:
	 * 1920x1080 at 0.5 gives 960x540 at scale 2; a 1920x1200 video has 1920*540 < 960*1200, so the
	 * width shrinks to 540*1920/1200 = 864, giving 864x540. Without scaling the child fills the
	 * parent.
	 */
	boolean updateFrameViewLayout(View view) {
		if(view!=null) {
			int videoWidth = getVideoWidth();
			int videoHeight = getVideoHeight();
			if (rootScaleX > 0 && rootScaleY > 0) {
				int w = (int) (unscaledWidth * rootScaleX);
				int h = (int) (unscaledHeight * rootScaleY);
				float scaleX = 1.0f / rootScaleX;
				float scaleY = 1.0f / rootScaleY;
				if (keepAspectRatio && videoWidth > 0 && videoHeight > 0) {
					// Cross-multiplying compares the aspect ratios in integers; a wider video
					// lowers the height, a taller one the width, and equal ratios keep the full
					// box.
					if (videoWidth * h > w * videoHeight) {
						int v = (int) ((float) w * videoHeight / (float) videoWidth);
						if (v < h) {
							h = v;
						}
					} else if (videoWidth * h < w * videoHeight) {
						int v = (int) ((float) h * videoWidth / (float) videoHeight);
						if (v < w) {
							w = v;
						}
					}
					VideoPlayerView player = this.view;
					if (player != null) {
						player.setForceMeasureByLayout(true);
					}
				}
				LayoutParams lp = (LayoutParams) view.getLayoutParams();
				if (lp == null || lp.width != w || lp.height != h || lp.gravity != scaleGravity || view.getScaleX() != scaleX || view.getScaleY() != scaleY) {
					// The box already has the video's aspect ratio, so the cover image is
					// stretched to fill it exactly.
					if (view != this.view && view instanceof ImageView && keepAspectRatio) {
						((ImageView)view).setScaleType(ImageView.ScaleType.FIT_XY);
					}
					view.setScaleX(scaleX);
					view.setScaleY(scaleY);
					LayoutParams params;
					if (lp == null) {
						params = new LayoutParams(0, 0);
					} else {
						params = lp;
					}

					// force a surface redraw by briefly changing the size, then restore it
					if (lp != null && lp.width > 0) {
						if(log.isLogTrace()) {
							log.trace("updateFrameViewLayout force surface redraw by layout change");
						}
						view.setLayoutParams(new LayoutParams(w - 1, h - 1, scaleGravity));
						int vwidth = w;
						int vheight = h;
						view.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (view != null) {
									if(log.isLogTrace()) {
										log.trace("updateFrameViewLayout forced redraw " + Strings.systemToString(view) + " updateFrameViewLayout " + vwidth + "x" + vheight + " " + rootScaleX + ":" + rootScaleY);
									}
									view.setLayoutParams(new LayoutParams(vwidth, vheight, scaleGravity));
								}
							}
						}, 10);
					} else {
						params.width = w;
						params.height = h;
						params.gravity = scaleGravity;
						if(log.isLogTrace()) {
							log.trace("updateFrameViewLayout " + Strings.systemToString(view) + " updateFrameViewLayout " + w + "x" + h + " " + rootScaleX + ":" + rootScaleY);
						}
						view.setLayoutParams(params);
					}
					return true;
				} else {
					return false;
				}
			}
			LayoutParams lp=(LayoutParams) view.getLayoutParams();
			if(lp==null || lp.gravity!=scaleGravity || lp.width!=LayoutParams.MATCH_PARENT || lp.height!=LayoutParams.MATCH_PARENT) {
				if(log.isLogTrace()) {
					log.trace("updateFrameViewLayout " +Strings.systemToString(view)+ ": no scale, setting match parent");
				}
				// Without a sized box the cover image keeps its aspect ratio inside the full frame
				// instead.
				if(view!=this.view && view instanceof ImageView && keepAspectRatio) {
					((ImageView)view).setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
				view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT, scaleGravity));
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
	protected void updateCoverImageScale() {
		ImageView image = coverImage;
		if (image != null) {
			updateFrameViewLayout(image);
		}
	}


	/**
	 * Target start on the app clock; 0 or less means start without delay.
	 */
	long syncStartTime;

	public void setTargetStartTime(long syncStartTime) {
		this.syncStartTime = syncStartTime;
	}


	/**
	 * Applies the flag to the current player directly; a player created later gets it combined
	 * with the loop mode in createPlayerView.
	 */
	public void setLooping(boolean looping) {
		this.isLooping = looping;
		VideoPlayerView view = this.view;
		if (view != null) {
			view.setLooping(looping);
		}
	}


	/**
	 * Forwards the IVideoPresenterView calls to the presenter; the two transition hooks do nothing
	 * here.
	 */
	public static class VideoPresenterViewBridge extends ViewBridge implements IVideoPresenterView {

		VideoPresenterView view;
		public VideoPresenterViewBridge(VideoPresenterView view) {
			super(view);
			this.view = view;
		}

		@Override
		public void setPlayListener(IVideoPlayerListener playListener) {
			view.setPlayListener(playListener);
		}

		@Override
		public void beforeTransitionFrom(TransitionType type) {
		}

		@Override
		public void beforeTransitionTo(TransitionType type) {
		}

		@Override
		public void init() {
			view.init();
		}

		@Override
		public void suspend(boolean withCover) {
			view.suspend(withCover);
		}

		@Override
		public void beforeStart() {
			view.beforeStart();
		}

		@Override
		public void start() {
			view.start();
		}

		@Override
		public void stop() {
			view.stop();
		}

		@Override
		public boolean canTransitTo() {
			return view.canTransitTo();
		}

		@Override
		public boolean canTransitFrom(boolean loop) {
			return view.canTransitFrom(loop);
		}

		@Override
		public void setVolume(float volume)	{
			view.setVolume(volume);
		}

		@Override
		public File getMedia() {
			return view.getMedia();
		}

		@Override
		public void updateRootScale(float unscaledWidth, float unscaledHeight, float rootScaleX, float rootScaleY) {
			view.updateRootScale(unscaledWidth, unscaledHeight, rootScaleX, rootScaleY);
		}

		@Override
		public void setKeepAspectRatio(boolean keepAspectRatio) {
			view.setKeepAspectRatio(keepAspectRatio);
		}

		@Override
		public void setRootScale(float unscaledWidth, float unscaledHeight, float rootScaleX, float rootScaleY) {
			view.setRootScale(unscaledWidth, unscaledHeight, rootScaleX, rootScaleY);
		}

		@Override
		public boolean isCreateAheadMode() {
			return view.isCreateAheadMode();
		}

		@Override
		public void setScaleType(ScaleAlignment horizontalAlignment, ScaleAlignment verticalAlignment) {
			// Only stores the gravity; it takes effect on the next layout update.
			view.setScaleGravity(ViewBridge.scaleTypeToGravity(horizontalAlignment, verticalAlignment));
		}

		@Override
		public void setTargetStartTime(long startTime) {
			view.setTargetStartTime(startTime);
		}

		@Override
		public long getSyncLatencyOffset() {
			return view.getSyncLatencyOffset();
		}

		@Override
		public void setLooping(boolean looping) {
			view.setLooping(looping);
		}
	}
}
