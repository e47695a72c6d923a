/*
 * Scrolls a single TextView across a fixed-size FrameLayout using an endlessly repeating view
 * animation. start sets a flag and tries to build the animation; with zero speed nothing runs. If
 * the text only gets a nonzero size later, the layout listener starts the animation then. Travel
 * distance and duration come from the measured text and a pixel speed derived from the format, and
 * each repeat notifies an optional cycle listener. setContent stops everything, so start must be
 * called again afterwards.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evbetia.player.model.widget.base.rollingtext.RollingTextFormatData;
import com.evbetia.player.platform.impl.ui.view.animation.IPausable;
import com.evbetia.player.platform.impl.ui.view.animation.RollingAnimationFactory;

public class RollingTextView extends FrameLayout {

	float speedPixelPerSec = 0.0f;

	boolean isAnimationStarted = false;

	/**
	 * Covers a start that came before the text had a size: once it lays out with positive width
	 * and height, the animation begins unless it is already running.
	 */
	View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {

		@Override
		public void onLayoutChange(View v, int left, int top, int right,
								   int bottom, int oldLeft, int oldTop, int oldRight,
								   int oldBottom) {

			if (RollingTextView.this.isStarted && !RollingTextView.this.isAnimationStarted && (right-left > 0 && bottom-top > 0)) {
				startAnimation();
			}
		}
	};

	/**
	 * Goes through reset, which clears the animation and the started flag, so new text stays still
	 * until start is called again.
	 */
	public void setContent(CharSequence text) {
		reset();
		this.view.setText(text);
	}

	private boolean isStarted;
	public void start() {
		if (!this.isStarted) {
			this.isStarted = true;
			startAnimation();
		}
	}

	public void stop() {
		if (this.isStarted) {
			this.isStarted = false;
			stopAnimation();
		}
	}

	/**
	 * Only animations implementing IPausable can be paused or resumed; any other animation keeps
	 * running.
	 */
	public void pause() {
		if (view.getAnimation() instanceof IPausable) {
			((IPausable)view.getAnimation()).pause();
		}
	}

	public void resume() {
		if (view.getAnimation() instanceof IPausable) {
			((IPausable)view.getAnimation()).resume();
			System.out.println("here");
		}
	}

	public void reset(){
		stop();
	}

	public interface OnCycleEndListener{
		void onCycleEnd(RollingTextView source);
	}

	OnCycleEndListener onCycleEndListener = null;

	public void setOnCycleEndListener(OnCycleEndListener listener) {
		this.onCycleEndListener = listener;
	}

	private void startAnimation() {
		// A positive speed is required because the duration divides by it; a second call while
		// running is ignored.
		if (this.speedPixelPerSec>0 && view!=null && !this.isAnimationStarted) {
			this.isAnimationStarted = true;
			Animation ra = createAnimation();
			ra.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {

				}

				// Fires once per completed cycle, and only while this view still counts the
				// animation as started.
				@Override
				public void onAnimationRepeat(Animation animation) {
					if (RollingTextView.this.onCycleEndListener != null && RollingTextView.this.isAnimationStarted) {
						RollingTextView.this.onCycleEndListener.onCycleEnd(RollingTextView.this);
					}
				}
			});
			view.startAnimation(ra);
		}
	}

	private void stopAnimation() {
		if (this.view != null) {
			this.view.clearAnimation();
		}
		this.isAnimationStarted = false;
	}

	public RollingAnimationFactory.IAnimationFactory getAnimationFactory(String name){
		return RollingAnimationFactory.getInstance().getAnimationFactory(name);
	}
	
	RollingTextFormatData format;
	
	public RollingTextView(Context context, int width, int height, RollingTextFormatData format) {
		super(context);

		this.width = width;
		this.height = height;
		this.format = format;

		// Example: a configured speed of 10 gives 10 / (100/10 + 10) * 60 = 30 pixels per second;
		// a speed of 50 gives 50 / (2 + 10) * 60 = 250.
		if (format.speed > 0) {
			// convert the configured speed to pixels per second
			this.speedPixelPerSec = format.speed/(100f/format.speed + 10)*60;
		}

		view = new TextView(context);
		view.setHorizontalScrollBarEnabled(false);
		view.setVerticalScrollBarEnabled(false);

		view.setScrollContainer(false);
		view.setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);

		this.setHorizontalScrollBarEnabled(false);
		this.setVerticalScrollBarEnabled(false);

		this.setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(this.width, FrameLayout.LayoutParams.WRAP_CONTENT);
		// The large negative right and bottom margins enlarge the space FrameLayout offers the
		// child, so the text is not squeezed to the container's size.
		params.setMargins(0, 0, -100000, -100000);

		view.setBackgroundColor(Color.TRANSPARENT);
		view.setLayoutParams(params);
		addView(view, params);

		view.addOnLayoutChangeListener(this.layoutListener);

		view.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);

		if (this.format.isHorizontal()) {
			view.setMaxLines(1);
		}
	}


	/**
	 * Measures the text unbounded along the rolling axis and fixed across it, and sets the travel
	 * to the container extent plus the text extent so the text fully enters and leaves. Example:
	 * width 300 and text 600 wide give 900 pixels, and at 30 pixels per second one cycle lasts 900
	 * * 1000 / 30 = 30000 ms.
	 */
	private Animation createAnimation() {

		FrameLayout.LayoutParams params;

		int pageWidth;
		int pageHeight;
		long delta;
		if (this.format.isVertical()) {
			view.measure(MeasureSpec.makeMeasureSpec(this.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			pageWidth = this.width;
			pageHeight = view.getMeasuredHeight();
			delta = this.height + pageHeight;
			params = new FrameLayout.LayoutParams(this.width, view.getMeasuredHeight());
			params.setMargins(0, 0, -100000, -100000);
		} else {
			view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(this.height, MeasureSpec.EXACTLY));
			pageWidth = view.getMeasuredWidth();
			pageHeight = this.height;
			delta = this.width + pageWidth;
			params = new FrameLayout.LayoutParams(view.getMeasuredWidth(), this.height);
			params.setMargins(0, 0, -100000, -100000);
		}
		view.setLayoutParams(params);

		Animation ra = this.getAnimationFactory(this.format.animationType)
				.createAnimation(this.format.getDirection(), pageWidth, pageHeight);

		ra.setRepeatCount(Animation.INFINITE);
		ra.setRepeatMode(Animation.RESTART);

		ra.setDuration((long) ((delta * 1000L) / (this.speedPixelPerSec)));
		ra.setInterpolator(new LinearInterpolator());
		ra.setFillAfter(true);
		return ra;
	}

    private TextView view;

    int width;
    int height;

	/**
	 * Always consumes touches, so none reach the views behind it.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Disable touch
		return true;
	}
}
