/*
 * Wraps a platform video view inside a widget. Once the model reports its load is complete, a
 * video presenter is built from the model's media file, configured with scale, start time, aspect
 * ratio, looping and volume, and added to the widget's container view. Player events come back
 * through the inner listener, which records preparation, starts playback if the widget is already
 * started, and forwards each event to an optional external listener. Playback needs both the
 * widget's start() and the player's onPrepared, and whichever arrives second starts the video.
 * Transition hooks are passed to the video view unless the transition config asks to skip video
 * readiness.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IVideoFile;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IVideoPresenterView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.util.TimeCounter;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class VideoWidgetBase<Model extends WidgetModel<Model> & IVideoFile> extends WidgetBase<Model>
		implements IScalable, IWidgetChild, IClicksReporter {
	/**
	 * Prefix of the view error shown while no media file is available.
	 */
	static final String ERROR_NO_MEDIA = "no media loaded";

	/**
	 * Last accepted root scale. Both start at 1 and are handed to the video view when it is
	 * created, started or laid out again.
	 */
	float rootScaleX = 1f, rootScaleY = 1f;
	/**
	 * Set after the first accepted updateScale, so a first call that equals the defaults (1, 1) is
	 * still applied.
	 */
	boolean isScaleInitialized = false;
	IVideoPresenterView videoPresenterView;
	/**
	 * Size reported by the player in onPlayStarting; it stays 0 until then.
	 */
	int videoWidth = 0;
	int videoHeight = 0;
	/**
	 * Incremented after the log message is built, so the message shows the count before this
	 * click.
	 */
	protected AtomicInteger clickCount = new AtomicInteger(0);
	protected IVideoPresenterView.IVideoPlayerListener playEventListener;
	protected OnWidgetPlayListener playerListener = new OnWidgetPlayListener();
	boolean isBeforeStartFired = false;
	
	
	/**
	 * Holds at most one pending listener; a second waitBeforeStart before the callback replaces
	 * the first.
	 */
	private Runnable onBeforeStartListener;
	
	/**
	 * isVideoPrepared is set by onPrepared and cleared together with isVideoStarted in
	 * destroyVideo. isSkipVideoReady comes from the last prepareTransitionTo.
	 */
	boolean isVideoStarted, isVideoPrepared, isSkipVideoReady;

	@Override
	protected void updateItemView(ModelUpdateInfo<? extends Model> info) {
		super.updateItemView(info);
		// Built lazily: the first update after loading completes creates the view, and later
		// updates leave an existing view alone.
		if (videoPresenterView == null && getModel().isLoadComplete()) {
			this.createVideo();
		}
	}

	@Override
	public void updateScale(float scaleX, float scaleY) {
		// Rejects zero, negative and NaN factors (NaN fails the > test) and skips identical values
		// once initialized.
		if ((scaleX == this.rootScaleX && scaleY == this.rootScaleY && this.isScaleInitialized)
				|| !(scaleX > 0f && scaleY > 0f)) {
			return;
		}
		this.rootScaleX = scaleX;
		this.rootScaleY = scaleY;

		Model model = this.getModel();
		if (this.videoPresenterView != null && model != null) {
			// With no video view yet the values are only stored; createVideo applies them later.
			this.videoPresenterView.updateRootScale(model.width, model.height, this.rootScaleX, this.rootScaleY);
		}
		this.isScaleInitialized = true;
	}

	private void createVideo() {
		// Also resets the prepared and started flags, so a new view must report onPrepared before
		// it can start.
		this.destroyVideo();

		Model model = this.getModel();
		if (model == null || this.getPresenterView() == null) {
			return;
		}
		File media = model.getMedia();
		// Without media the widget shows an error tagged with ERROR_NO_MEDIA and keeps no video
		// view, so a later update can try again.
		if (media == null) {
			if (this.isLogDebug()) {
				this.logTrace("createVideoView: mo media available " + model.getMedia());
			}
			this.setViewError(ERROR_NO_MEDIA + " " + model.getDisplayName());
			return;
		}
		String error = this.getViewError();
		// Clears only the error this method set itself. Other errors, such as "Could not play
		// video", stay.
		if (error != null && error.startsWith(ERROR_NO_MEDIA)) {
			this.clearViewError();
		}

		// Grants read permission to all users, not only the owner (ownerOnly is false).
		media.setReadable(true, false);
		try {
			this.videoPresenterView = this.createVideoPresenter(media);
			// Every setting except volume is applied before init(); volume follows it.
			this.videoPresenterView.setTargetStartTime(this.getStartTargetTime());
			this.videoPresenterView.setKeepAspectRatio(model.keepAspectRatio);
			this.videoPresenterView.setPlayListener(this.playerListener);
			this.videoPresenterView.setRootScale(model.width, model.height, this.rootScaleX, this.rootScaleY);
			this.videoPresenterView.setLooping(model.isLoopEnabled());
			this.videoPresenterView.init();
			this.videoPresenterView.setVolume(model.getSoundVolume());

			if (this.isLogTrace()) {
				this.logTrace("createVideoView: created  video view " + media.getAbsolutePath());
			}

			this.getPresenterView().addView(this.videoPresenterView);
		} catch (Throwable e) {
			// On any failure the field is cleared so no half-configured view is kept, and the
			// throwable is rethrown after logging.
			this.videoPresenterView = null;
			this.logError("error creating video view");
			throw e;
		}
	}
	
	@Override
	public void reportClick(IView.TouchEvent e) {
		// The message is built only when notifications or debug logging are on, but the click is
		// counted regardless.
		if (this.isNotifyOn() || AppContext.logger().isDebug(this)) {
			String msg = "Registered click on video " + this.getModel().getMedia().getName() 
					+ ", widgetName = " + this.getModel().name
					+ ", clickCount = " + this.clickCount;
			AppContext.logger().debug(this, msg);
			this.showNotificationIfEnabled(msg);
		}
		this.clickCount.incrementAndGet();
	}

	/**
	 * Overridable factory for the presenter; the default asks the platform UI for a video view
	 * inside this widget's view.
	 */
	protected IVideoPresenterView createVideoPresenter(File media) {
		return Platform.UI.createVideoView(this.getView(), media);
	}

	@Override
	public void beforeTransitionFrom(TransitionType transition) {
		super.beforeTransitionFrom(transition);
		if (this.videoPresenterView != null) {
			this.videoPresenterView.beforeTransitionFrom(transition);
		}
	}

	@Override
	public void beforeTransitionTo(TransitionType transition) {
		super.beforeTransitionTo(transition);
		// In skip mode this call is skipped, and startVideo calls beforeTransitionTo itself with
		// the default type.
		if (this.videoPresenterView != null && !this.isSkipVideoReady) {
			this.videoPresenterView.setTargetStartTime(this.getStartTargetTime());
			this.videoPresenterView.beforeTransitionTo(transition);
		}
	}
	


	private void destroyVideo() {
		if (this.videoPresenterView != null) {
			this.videoPresenterView.stop();
			this.videoPresenterView.setPlayListener(null);
			this.videoPresenterView = null;
		}
		this.isVideoStarted = false;
		this.isVideoPrepared = false;
	}

	/**
	 * Lays out again only when the reported size changes and the model keeps the aspect ratio. For
	 * example, the first onPlayStarting(1920, 1080) after 0x0 reapplies the root scale, and an
	 * identical second call returns early.
	 */
	protected void updateVideoLayout(int videoWidth, int videoHeight) {
		if (this.videoWidth == videoWidth && this.videoHeight == videoHeight) {
			return;
		}
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
		Model model = this.getModel();
		if (this.videoPresenterView != null && model != null && model.keepAspectRatio) {
			this.videoPresenterView.setRootScale(model.width, model.height, rootScaleX, rootScaleY);
		}
	}
	
	



	/**
	 * @return the playEventListener
	 */
	public IVideoPresenterView.IVideoPlayerListener getPlayEventListener() {
		return this.playEventListener;
	}

	/**
	 * @param playEventListener the playEventListener to set
	 */
	public void setPlayEventListener(IVideoPresenterView.IVideoPlayerListener playEventListener) {
		this.playEventListener = playEventListener;
	}

	/**
	 * Empty hook, called from onPlayEnd before the event is forwarded.
	 */
	public void reportPlayEnd(TimeCounter timeCount) {
	}
	

	/**
	 * Runs the pending before-start listener once.
	 */
	private void fireOnBeforeStart() {
		// The flag is set and the field cleared before running, so the listener runs once, and a
		// call to waitBeforeStart from inside it runs immediately instead of being stored.
		if (!this.isBeforeStartFired) {
			this.isBeforeStartFired = true;
			if (this.onBeforeStartListener != null) {
				Runnable listener = this.onBeforeStartListener;
				this.onBeforeStartListener = null;
				listener.run();
			}
		}
	}
	
	@Override
	public void waitBeforeStart(Runnable listener) {
		// Before the first onBeforeStart the listener is stored; after it, the listener runs at
		// once on the caller's thread.
		if (!this.isBeforeStartFired) {
			this.onBeforeStartListener = listener;
		} else {
			listener.run();
		}
	}

	@Override
	public void prepareTransitionTo(ITransitionable.OnPrepareListener listener, TransitionType transitionType, TransitionConf transitionConf) {
		// A null config means no skipping.
		this.isSkipVideoReady = transitionConf != null && transitionConf.isSkipVideoReady ? true : false;
		// With a video view and no skip, the prepare listener waits in presenterState until the
		// player reports onPrepared. Otherwise the base class handles preparation.
		if (this.videoPresenterView != null && !this.isSkipVideoReady) {
			this.presenterState.setOnPreparedListener(listener);
			return;
		}
		super.prepareTransitionTo(listener, transitionType, transitionConf);
	}

	@Override
	public void prepareTransitionFrom(ITransitionable.OnSuspendListener listener, TransitionType transitionType) {
		if (this.videoPresenterView != null) {
			this.presenterState.setOnSuspendedListener(listener);
			// The suspend flag is false only for COVER transitions; canTransitFrom uses the same
			// flag.
			this.videoPresenterView.suspend(!TransitionType.COVER.equals(transitionType));
			return;
		}
		super.prepareTransitionFrom(listener, transitionType);
	}

	@Override
	public boolean canTransitTo(TransitionType transitionType) {
		// Without a video view the widget can't transit in either direction.
		return this.videoPresenterView != null && this.videoPresenterView.canTransitTo();
	}

	@Override
	public boolean canTransitFrom(TransitionType transitionType) {
		return this.videoPresenterView != null
				&& this.videoPresenterView.canTransitFrom(!TransitionType.COVER.equals(transitionType));
	}

	void startVideo() {
		// Runs only with a view that is prepared and not yet started. It is called from both
		// start() and onPrepared, so whichever comes last begins playback.
		if (this.videoPresenterView != null && !this.isVideoStarted && this.isVideoPrepared) {
			Model model = this.getModel();
			File file = this.getModel().getMedia();
			if (this.isLogDebug()) {
				this.logDebug("startVideo " + file + " " + (file != null ? (file.length() + " bytes ") : ""));
			}
			this.videoPresenterView.setTargetStartTime(this.getStartTargetTime());
			// In skip mode beforeTransitionTo was not called during the transition, so the default
			// type is applied here.
			if (this.isSkipVideoReady) {
				this.videoPresenterView.beforeTransitionTo(TransitionConf.DEFAULT.defaultType);
			}
			this.videoPresenterView.beforeStart();
			this.videoPresenterView.setRootScale(model.width, model.height, this.rootScaleX, this.rootScaleY);
			this.videoPresenterView.start();
			this.isVideoStarted = true;
		} else if (this.isVideoPrepared) {
			this.logDebug("startVideo: already started");
		} else {
			this.logDebug("startVideo: not ready yet");
		}
	}

	@Override
	public void start() {
		// Repeated starts, and starts while the presenter is suspended, are ignored.
		if (this.isStarted() || this.presenterState.isSuspended()) {
			return;
		}
		super.start();
		this.startVideo();
	}

	@Override
	public void stop() {
		// In clock-sync mode the player's latency offset is saved to the model before destroyVideo
		// discards the view.
		if (this.isStarted() && this.appContext.isClockSyncMode() && this.videoPresenterView != null && this.getModel() != null) {
			this.getModel().setLastSyncLatencyOffset(this.videoPresenterView.getSyncLatencyOffset());
		}

		// The video view is torn down even if the widget was never started; a later model update
		// can build it again.
		this.destroyVideo();
		if (this.isStarted()) {
			super.stop();
			if (this.getModel().getMedia() != null) {
				this.logDebug("video stop " + this.getModel().getMedia().getName());
			}
		}
	}

	@Override
	public void destroy() {
		super.destroy();
	}


	/**
	 * @return the videoWidth
	 */
	public int getVideoWidth() {
		return this.videoWidth;
	}

	/**
	 * @param videoWidth the videoWidth to set
	 */
	protected void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

	/**
	 * @return the videoHeight
	 */
	public int getVideoHeight() {
		return this.videoHeight;
	}

	/**
	 * @param videoHeight the videoHeight to set
	 */
	protected void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}

	@Override
	public long getTransitionDuration() {
		return appContext.getSharedStore().videoTransitionDuration();
	}

	protected class OnWidgetPlayListener implements IVideoPresenterView.IVideoPlayerListener {
		protected VideoWidgetBase<Model> thisWidget;

		public OnWidgetPlayListener() {
			this.thisWidget = VideoWidgetBase.this;
		}

		@Override
		public void onPlayStarting(int videoWidth, int videoHeight) {
			Model model = this.thisWidget.getModel();
			if (model != null) {
				// A starting playback clears errors left on the model and view by earlier
				// failures, including the no-media error.
				model.setErrorText(null);
			}
			this.thisWidget.clearViewError();
			this.thisWidget.updateVideoLayout(videoWidth, videoHeight);
			if (VideoWidgetBase.this.playEventListener != null) {
				VideoWidgetBase.this.playEventListener.onPlayStarting(videoWidth, videoHeight);
			}
		}

		@Override
		public void onPlayError(String error, int what, int extra) {
			String errorText = "Could not play video (" + error + ")";
			VideoWidgetBase.this.logError(errorText);
			this.thisWidget.setViewError(errorText);
			if (VideoWidgetBase.this.playEventListener != null) {
				VideoWidgetBase.this.playEventListener.onPlayError(error, what, extra);
			}
		}

		@Override
		public void onPlayEnd(TimeCounter timeCount) {
			this.thisWidget.reportPlayEnd(timeCount);
			if (VideoWidgetBase.this.playEventListener != null) {
				VideoWidgetBase.this.playEventListener.onPlayEnd(timeCount);
			}
		}

		/* (non-Javadoc)
		 * @see com.evbetia.player.ui.view.IVideoPresenterView.IVideoPlayerListener#onPrepared()
		 */
		@Override
		public void onPrepared() {
			if (isLogDebug()) {
				logDebug("prepare ready, calling state.onPrepared");
			}
			// Set before presenterState.onPrepared and startVideo, since startVideo requires it.
			VideoWidgetBase.this.isVideoPrepared = true;
			thisWidget.presenterState.onPrepared();
			// If the widget's start() came first, playback begins here.
			if (isStarted()) {
				VideoWidgetBase.this.startVideo();
			}
			if (VideoWidgetBase.this.playEventListener != null) {
				playEventListener.onPrepared();
			}
		}

		/* (non-Javadoc)
		 * @see com.evbetia.player.ui.view.IVideoPresenterView.IVideoPlayerListener#onSuspended()
		 */
		@Override
		public void onSuspended() {
			this.thisWidget.presenterState.onSuspended();
			
		}

		/* (non-Javadoc)
		 * @see com.evbetia.player.ui.view.IVideoPresenterView.IVideoPlayerListener#onBeforeStart()
		 */
		@Override
		public void onBeforeStart() {
			this.thisWidget.fireOnBeforeStart();
			
		}
		
	}
}
