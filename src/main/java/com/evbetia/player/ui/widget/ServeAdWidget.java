/*
 * Plays one ad from the model through a child image or video widget and records an impression only
 * when the display ends without error. The first update that carries data suspends the model's
 * rotation under playbackId, takes the current ad and builds the child widget. start, transitions
 * in and the video's play start post the stopper to fire after the ad's duration. The stopper,
 * stop, transitions out, and video end or error each lead to a finishDisplay overload. isFinished
 * lets the finish logic run once; that run resumes rotation, and on success it also hits the
 * impression.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.WebMedia;
import com.evbetia.player.model.widget.servead.ServeAdDisplayData;
import com.evbetia.player.model.widget.servead.ServeAdWidgetModel;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IVideoPresenterView;
import com.evbetia.player.ui.widget.base.ContainerWidget;
import com.evbetia.player.ui.widget.base.VideoWidgetBase;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.TimeCounter;
import com.evbetia.player.util.TimeProvider;

public class ServeAdWidget extends ContainerWidget<ServeAdWidgetModel> {

	/**
	 * Ad taken from the model on the first update; the success path passes it to hitImpression.
	 */
	ServeAdDisplayData displayData;
	/**
	 * Ad timeline length in milliseconds, for example 7.5 s becomes 7500; it stays 0 while no
	 * media is set.
	 */
	long duration;
	/**
	 * Elapsed-realtime stamp of the last scheduleStop, read by getAutoDuration.
	 */
	long startElapsed;
	boolean isFinished;
	boolean isVideo;
	IWidget<?> displayWidget;
	/**
	 * Measures display time from the last scheduleStop; a non-video child's success is judged by
	 * it when no play counter is passed.
	 */
	TimeCounter displayDuration = new TimeCounter(2 * 1000);
	/**
	 * Key under which this widget suspends and resumes the model's rotation.
	 */
	String playbackId = Strings.systemToString(this);
	Runnable stopper = new Runnable() {
		@Override
		public void run() {
			finishDisplay(true, null);
		}
	};

	@Override
	protected void updateItemView(ModelUpdateInfo<? extends ServeAdWidgetModel> info) {
		// Once a child exists, later updates are ignored, so the ad on screen is not swapped
		// mid-display.
		if (info.hasUpdate() && displayWidget == null) {
			super.updateItemView(info);
			ServeAdWidgetModel model = getModel();
			try {
				model.suspendRotation(playbackId);
			} catch (Exception e) {
				// Marked finished before any ad is read, so no child is built and no later finish
				// runs.
				isFinished = true;
				setViewError("Can't display: " + e.getMessage());
				return;
			}
			displayData = model.getCurrentAd();
			WebMedia m = displayData.media;
			// With null media no child is built and nothing finishes here; getAutoDuration then
			// returns 100 during the first 2 s and 0 after.
			if (m != null) {
				if (m.getMediaType().isImageOrVideo()) {
					m.setWidth(model.getWidth());
					m.setHeight(model.getHeight());
					m.keepAspectRatio = model.keepAspectRatio;
					duration = (long)(displayData.media.getTimelineDuration() * 1000);
					displayWidget = super.createChildWidget(m);
					// Video children move the stop timer to real play start through VideoListener.
					isVideo = displayWidget instanceof VideoWidgetBase;
					if (isVideo) {
						setupVideo((VideoWidgetBase<?>)displayWidget);
					}
				} else {
					// Media that is neither image nor video ends at once with an error and no
					// impression.
					finishDisplay("can't display media of type " + m.getMediaType());
				}
			}
		}
	}

	private void scheduleStop(long duration) {
		// The old stopper is removed first so at most one stop is pending; the counter restarts so
		// display time is measured from here.
		getView().removeCallbacks(stopper);
		getView().postDelayed(stopper, duration);
		startElapsed = TimeProvider.elapsedRealtime();
		displayDuration.reset();
		displayDuration.start();
	}

	// complete with error, impression is not reported
	private void finishDisplay(String error) {
		// The counter is reset even when already finished.
		displayDuration.reset();
		if (!isFinished) {
			isFinished = true;
			getView().removeCallbacks(stopper);
			// With no error given, the widget's own error is used; if that is null too, the
			// message ends with an empty string.
			if (error == null) {
				error = getError();
			}
			showNotificationIfEnabled("Ad error, impression report was skipped: " + (error != null ? error : ""));
			getModel().resumeRotation(playbackId);
		}
	}

	private void finishDisplay(boolean isSuccess, TimeCounter playCounter) {
		if (!isFinished) {
			// Error checks run in order: child error, then not-success ("skipped"), then measured
			// time against duration.
			displayDuration.end();
			getView().removeCallbacks(stopper);
			String error = null;
			if (displayWidget != null && displayWidget.hasError()) {
				error = displayWidget.getError();
			} else if (!isSuccess) {
				error = "skipped";
			} else if (playCounter == null && displayWidget != null) {
				// A non-video success with no counter is judged by displayDuration.
				playCounter = displayDuration;
			}
			if (error == null && playCounter != null) {
				long totalTime = playCounter.getTotalTime();
				// 2000 ms tolerance: with duration 10000, a total of 7500 is an underrun, 12500 an
				// overrun, and 11000 passes.
				if (Math.abs(duration - totalTime) > 2000) {
					if (duration - totalTime > 0) {
						error = "underrun";
					} else {
						error = "overrun";
					}
				}
			} else if (error == null) {
				// No counter and no error means no child was shown, so the display counts as not
				// played.
				error = "didn't play";
			}
			if (error != null) {
				finishDisplay(error);
				return; 
			}
			isFinished = true;
			ServeAdWidgetModel model = getModel();
			model.hitImpression(displayData);
			model.resumeRotation(playbackId);
		}
	}

	@Override
	public void start() {
		super.start();
		// With duration 0 the stopper is posted with no delay.
		scheduleStop(duration);
	}

	@Override
	public void stop() {
		if (isStarted()) {
			// Stopping before finish reports "skipped" unless the child has its own error.
			finishDisplay(false, null);
		}
		super.stop();
	}

	@Override
	protected void deactivateOnStop() {
		// empty override: the widget is not deactivated on stop
	}

	@Override
	public void beforeTransitionTo(TransitionType type) {
		super.beforeTransitionTo(type);
		scheduleStop(duration);
	}
	@Override
	public void beforeTransitionFrom(TransitionType type) {
		super.beforeTransitionFrom(type);
		getView().removeCallbacks(stopper);
		// Leaving by transition counts as a normal end, so the time check decides the outcome.
		finishDisplay(true, null);
	}

	@Override
	public long getAutoDuration() {
		// Returns the remaining milliseconds: duration 10000 with 4000 elapsed gives 6000;
		// finished or overdue gives 0.
		if (!isFinished) {
			long elapsed = TimeProvider.elapsedRealtime() - startElapsed;
			if (displayData == null || displayData.media == null) {
				return elapsed < 2 * 1000 ? 100 : 0;
			}
			long dElapsed = duration - elapsed;
			if (dElapsed > 0) {
				return dElapsed;
			}
		}
		return 0;
	}

	private class VideoListener implements IVideoPresenterView.IVideoPlayerListener {

		@Override
		public void onPlayStarting(int pos, int duration) {
			// The stop timer restarts when playback begins, so load time does not count toward the
			// duration.
			scheduleStop(ServeAdWidget.this.duration);
		}

		@Override
		public void onPlayEnd(TimeCounter playCounter) {
			finishDisplay(true, playCounter);
		}

		@Override
		public void onPlayError(String error, int what, int extra) {
			finishDisplay(error);
		}

		@Override public void onBeforeStart() {}
		@Override public void onPrepared() {}
		@Override public void onSuspended() {}
	}

	protected void setupVideo(VideoWidgetBase<?> widget) {
		widget.setPlayEventListener(new VideoListener());
	}

}
