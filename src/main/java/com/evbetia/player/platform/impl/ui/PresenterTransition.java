/*
 * Runs the swap from an old model presenter to a new one inside a container view. invoke clears
 * earlier state, asks the old presenter to suspend and the new one to prepare, and their callbacks
 * set fromReady and toReady on the main thread. Once both are set, runTransitions starts, and when
 * an external sync is registered it also waits for onExternalReady. runActualTransitions then
 * animates the views, fades the old view out over the new one, passes through a colored background
 * view, or switches at once. Each path reports completion through transitionEndListener, whose
 * last argument is true only on the background path.
 */
package com.evbetia.player.platform.impl.ui;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.evbetia.player.app.RtDebug;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.platform.PlatformImpl;
import com.evbetia.player.platform.impl.ui.bridge.ContainerViewBridge;
import com.evbetia.player.platform.impl.ui.view.video.VideoTransitionMode;
import com.evbetia.player.ui.IModelPresenter;
import com.evbetia.player.ui.transition.IPresenterTransition;
import com.evbetia.player.ui.transition.ITransitionDefinition;
import com.evbetia.player.ui.transition.ITransitionEndListener;
import com.evbetia.player.ui.transition.ITransitionMasterSlaveSync;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IView;

public class PresenterTransition extends Loggable implements ITransitionable.OnPrepareListener, ITransitionable.OnSuspendListener,IPresenterTransition {
	/**
	 * Holds the transition type, its conf and the two animations that runActualTransitions plays.
	 * The animation fields are public because runActualTransitions replaces or nulls them for each
	 * transition.
	 */
	public static class TransitionDefinition implements ITransitionDefinition {
        public TransitionType transitionType;
        public TransitionConf transitionConf;
        public Animation animationIn;
        public Animation animationOut;

        /**
         * Private, so outside code gets instances only from createDefaultDefinition.
         */
        private TransitionDefinition(TransitionType type, TransitionConf conf) {
            this.transitionType = type;
            this.transitionConf = conf;
        }

        public void createDefaultInAnimation() {
            createDefaultInAnimation(DEFAULT_TRANSITION_DURATION);
        }
        public void createDefaultInAnimation(long duration) {
            animationIn = createDefaultAnimation_In(duration);
        }
        public void createDefaultOutAnimation() { createDefaultOutAnimation(DEFAULT_TRANSITION_DURATION); }
        public void createDefaultOutAnimation(long duration) {
            animationOut = createDefaultAnimation_Out(duration);
        }
        public TransitionType getTransitionType() {
            return transitionType;
        }
        public TransitionConf getTransitionConf() {
            return transitionConf;
        }

        protected static Animation createDefaultAnimation_Out() {
            return createDefaultAnimation_Out(DEFAULT_TRANSITION_DURATION);
        }

        protected static Animation createDefaultAnimation_In() {
            return createDefaultAnimation_In(DEFAULT_TRANSITION_DURATION);
        }

        /**
         * Fades from opaque to transparent. Fill-before keeps alpha at 1 until the start, and
         * fill-after keeps it at 0 after the end, so the view stays hidden once the fade stops.
         * The 1.5 accelerate factor makes the fade speed up toward the end.
         */
        protected static Animation createDefaultAnimation_Out(long duration) {
            AlphaAnimation a = new AlphaAnimation(1.0f,0.0f);
            a.setDuration(duration);
            a.setFillBefore(true);
            a.setFillAfter(true);
            a.setInterpolator(new AccelerateInterpolator(1.5f));
            return a;
        }

        /**
         * Fades from transparent to opaque, with fill-after so the view stays opaque after the
         * end. There is no fill-before.
         */
        protected static Animation createDefaultAnimation_In(long duration) {
            AlphaAnimation a = new AlphaAnimation(0.0f,1.0f);
            a.setDuration(duration);
            a.setFillAfter(true);
            a.setInterpolator(new AccelerateInterpolator(1.5f));
            return a;
        }
    }

    @Override
    public ITransitionDefinition createDefaultDefinition() {
        return createDefaultDefinition(TransitionConf.DEFAULT);
    }

    @Override
    public ITransitionDefinition createDefaultDefinition(long duration) {
        return createDefaultDefinition(TransitionConf.DEFAULT.from().setDuration(duration).build());
    }

    @Override
    public ITransitionDefinition createDefaultDefinition(TransitionConf conf) {
        if (conf == null) {
            conf = TransitionConf.DEFAULT;
        }
        if (conf.duration<=0) {
            TransitionDefinition def = new TransitionDefinition(TransitionType.COVER,conf);
            def.createDefaultInAnimation();
            return def;
        }
        TransitionDefinition def = new TransitionDefinition(TransitionType.COVER,conf);
        def.createDefaultInAnimation(conf.duration);
        return def;

    }

    public PresenterTransition() {
    }

    /**
     * The background becomes a solid rectangle filled with the given color, which
     * transitToBackground later shows between the two views.
     */
    public PresenterTransition(int backgroundColor){
	    ShapeDrawable dr = new ShapeDrawable(new RectShape());
		dr.getPaint().setStyle(Paint.Style.FILL);
	    dr.getPaint().setColor(backgroundColor);
		transitionBackground = dr;
	}

    void rtLogAction(String string) {
		if (isRtDebugActive) {
			RtDebug.setAction(this, string);
		}
	}
    @Override
    public void setBackground(Object o) {
	    // Accepts only a Drawable or null. Any other type is logged, and the current background is
	    // kept.
	    if (o instanceof Drawable || o == null) {
		    if (null != o) {
			    // The drawable is copied through its constant state and then mutated, so changes
			    // made to this copy do not reach the caller's drawable.
			    transitionBackground = ((Drawable)o).getConstantState().newDrawable();
			    transitionBackground.mutate();
		    } else {
			    transitionBackground = null;
		    }
	    } else {
		    logError("can't set background " + o);
	    }
    }

    @Override
    public Object getBackground() {
        return transitionBackground;
    }

    @Override
    public void setEffectsEnabled(boolean value) {
	    effectsEnabled = value;
    }

    @Override
    public boolean getEffectsEnabled() {
        return effectsEnabled;
    }

	/**
	 * Used only on the background path; null disables that path.
	 */
	Drawable transitionBackground;
	/**
	 * Added to parentView by transitToBackground and detached again once it has faded out.
	 */
	View backgroundView;
	ViewGroup parentView;
	ITransitionEndListener transitionEndListener;
	TransitionDefinition transitionDef;
	IModelPresenter<?> fromPresenter;
	IModelPresenter<?> toPresenter;

	/**
	 * waitForExternalReady is set by setExternalSync. runTransitions and onExternalReady each set
	 * their own ready flag, and whichever comes second runs the transition and clears both.
	 */
	boolean waitForExternalReady = false;
	boolean internalTransitionReady = false;
	boolean externalTransitionReady = false;
	ITransitionMasterSlaveSync externalSync = null;
	String slaveModelId;

	/* prepared to launch */
	boolean fromReady = false;
	/**
	 * Set by onSuspendReady and onPrepareReady, and cleared by clean. The transition starts once
	 * both are true.
	 */
	boolean toReady = false;

		boolean effectsEnabled = true;

	/**
	 * Runs when the old presenter has suspended, or at once from invoke when there is no old
	 * presenter. A repeated call is logged but still reaches runTransitions when toReady is set.
	 */
	Runnable onSuspendReady = new Runnable() {
		public void run() {
			if (isLogTrace()) logTrace("onSuspendReady");
			if (isRtDebugActive) rtLogAction("from:suspend ready");
			if (fromReady) {
				logError("onSuspendReady called twice");
				rtLogAction("WARN: onSuspendReady called twice");
			}
			fromReady = true;
			if (true && toReady) {
				runTransitions();
			}
		}
	};

	/**
	 * Mirrors onSuspendReady for the new presenter.
	 */
	Runnable onPrepareReady = new Runnable() {
		public void run() {
			if (isLogTrace()) logTrace("onPrepareReady");
			if (isRtDebugActive) rtLogAction("to:prepare ready");
			if (toReady) {
				logError("onPrepareReady called twice");
				rtLogAction("WARN: onPrepareReady called twice");
			}
			toReady = true;
			if (fromReady && true) {
				runTransitions();
			}
		}
	};

	/**
	 * These values are read once, when the object is built, so later changes to the app context do
	 * not reach them.
	 */
	final boolean isRtDebugActive = RtDebug.isActive(this);
	final IAndroidAppContext appContext = AndroidAppContext.getInstance();
	final boolean isSyncMode = appContext.isClockSyncMode();

	/**
	 * Fades the background out after the new presenter has started. The duration is the new
	 * presenter's transition duration when it has one, otherwise the default, and it is halved
	 * outside clock sync mode. Without a background view, it calls the end handler directly so the
	 * transition still finishes.
	 */
	private Runnable fromBgAnimationInvoker = new Runnable() {
		@Override
		public void run() {
			if (isRtDebugActive) rtLogAction("fromBgAnimationInvoker:run");
				Animation animation = TransitionDefinition.createDefaultAnimation_Out();
				adjustDuration(null, toPresenter, animation);
				if (!isSyncMode) {
					animation.setDuration(animation.getDuration() / 2);
				}
				animation.setAnimationListener(fromBgAnimationListener);
			if (backgroundView != null) {
				backgroundView.startAnimation(animation);
			} else {
				logWarning("no background for fromBgAnimationInvoker");
				fromBgAnimationListener.onAnimationEnd(animation);
			}
		}
	};

	/**
	 * Once the background has faded in over the old view, the transition continues by revealing
	 * the new presenter.
	 */
	private final Animation.AnimationListener toBgAnimationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			transitFromBackground();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	};

	/**
	 * The field is cleared at once, but the view is removed later from its own message queue,
	 * after this callback returns. The listener is then told the background path ended.
	 */
	private final Animation.AnimationListener fromBgAnimationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			final View bg = backgroundView;
			backgroundView = null;
			if (bg != null) {
				bg.post(() -> {
					if (bg.getParent() instanceof ViewGroup) ((ViewGroup) bg.getParent()).removeView(bg);
				});
			}
			transitionEndListener.onTransitionEnd(fromPresenter, toPresenter, SystemClock.elapsedRealtime() - animationStart, true);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	};

	/**
	 * Switches with no animation: the old view is hidden and stopped, and the new view is made
	 * opaque and visible. The end listener gets false.
	 */
	Runnable offTransiitonInvoker = new Runnable() {
		public void run() {
			if (fromPresenter != null) {
				PlatformImpl.convertView(fromPresenter.getView()).setVisibility(View.INVISIBLE);
				fromPresenter.stop();
			}
			if (toPresenter != null) {
				View v = PlatformImpl.convertView(toPresenter.getView());
				v.setAlpha(1f);
				v.setVisibility(View.VISIBLE);
			}
			transitionEndListener.onTransitionEnd(fromPresenter, toPresenter, SystemClock.elapsedRealtime() - animationStart, false);
		}
	};
	/**
	 * A single handler serves every animation started by runTransition, and it counts their ends.
	 */
	AnimationFinishHandler aminationListener = new AnimationFinishHandler();
	/**
	 * Set when runActualTransitions begins, and used to report the elapsed time to the end
	 * listener.
	 */
	long animationStart;

	/**
	 * Returns the larger of the two presenters' durations, where a negative value means none. From
	 * 400 and to -1 gives 400; both -1, or both presenters null, gives defaultDuration.
	 */
	private static long getTransitionDuration(ITransitionable from, ITransitionable to, long defaultDuration) {
		long fd = -1l, td = -1l, d;
		if (from != null) {
			fd = from.getTransitionDuration();
		}
		if (to != null) {
			td = to.getTransitionDuration();
		}
		if ((d = Math.max(fd, td)) >= 0 ) return d;
		return defaultDuration;
	}

	private static void adjustDuration(ITransitionable from, ITransitionable to, Animation animation) {
		long d = getTransitionDuration(from,to,animation.getDuration());
		animation.setDuration(d);
	}

	@Override
	public void invoke(IContainerView containerView, ITransitionEndListener listener, ITransitionDefinition transitionDef, IModelPresenter<?> oldModel, IModelPresenter<?> newModel) {
		if (isLogTrace()) {
			logTrace("invoke - suspending old and preparing new view");
		}
		// reset runs before the new fields are stored, so ends from a previous transition's
		// animations find null state and are skipped.
		reset();
		parentView = ((ContainerViewBridge)containerView).getViewGroup();
		transitionEndListener = listener;
		this.transitionDef = (TransitionDefinition)transitionDef;
        this.fromPresenter = oldModel;
        this.toPresenter = newModel;
        if (oldModel != null) {
            oldModel.prepareTransitionFrom(this,transitionDef.getTransitionType());
        } else {
            onSuspendReady.run();
        }
        if (newModel != null) {
            newModel.prepareTransitionTo(this,transitionDef.getTransitionType(),transitionDef.getTransitionConf());
        } else {
            onPrepareReady.run();
        }
	}

    @Override
    public void onSuspended(ITransitionable model) {
        if (model == fromPresenter) {
            runAction(fromPresenter, model, onSuspendReady);
        }
    }

    @Override
    public void onPrepared(ITransitionable model) {
        if (model == toPresenter) {
            runAction(toPresenter, model, onPrepareReady);
        }
    }

	/**
	 * Does nothing once reset has nulled parentView. Off the main thread, the action is posted to
	 * parentView, so the ready flags and views are only touched on the UI thread.
	 */
	protected void runAction(ITransitionable desired, ITransitionable src, Runnable action) {
		if (src ==desired && parentView != null) {
			if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
				action.run();
			} else {
				parentView.post(action);
			}
		}
	}

	/**
	 * Clears all state, then cancels running animations. AnimationFinishHandler sees the nulls and
	 * skips their end events.
	 */
	public void reset() {
		// cleared first: cancel() reports the end of a running animation at once
		TransitionDefinition def = transitionDef;
		clean();
		if (def != null) {
			if (def.animationIn != null) {
				def.animationIn.cancel();
			}

			if (def.animationOut != null) {
				def.animationOut.cancel();
			}
		}
	}

	/**
	 * Leaves backgroundView, the external sync flags and animationStart untouched.
	 */
	private void clean() {
		aminationListener.clear();
		transitionEndListener = null;
		parentView = null;
		transitionDef = null;
		fromPresenter = null;
		toPresenter = null;
		fromReady = false;
		toReady = false;
	}

    /**
     * Marks the internal side ready and tells the external sync. Without waitForExternalReady the
     * transition runs at once; otherwise it returns here and onExternalReady runs it later.
     */
    protected void runTransitions() {

		internalTransitionReady = true;
		if (externalSync != null) {
			 externalSync.onTransitionReady(slaveModelId);
		}
		// when synchronized, wait until the external side is ready as well
		if (waitForExternalReady && (!internalTransitionReady || !externalTransitionReady)) {
			return;
		}
		runActualTransitions();

		externalTransitionReady = false;
		internalTransitionReady = false;
	}

	/**
	 * Chooses how to switch. It falls back to a fade or the background when the new presenter
	 * cannot handle the definition's type or the parent needs the shelf patch. It uses the
	 * definition's own animations otherwise, and switches instantly when effects are off.
	 */
	private void runActualTransitions() {
		if (parentView == null) { // cancelled
			return;
		}
        if (isLogTrace()) logTrace("runTransitions");

        animationStart = SystemClock.elapsedRealtime();

        if (fromPresenter != null) {
            fromPresenter.beforeTransitionFrom(transitionDef.transitionType);
        }
        if (toPresenter != null) {
            toPresenter.beforeTransitionTo(transitionDef.transitionType);
        }
		// oversized views get a scaled background instead of a direct animation
		boolean animationPatchRequired = ShelfPatcher.isPatchRequired(parentView);

		if (effectsEnabled) {
			if (toPresenter != null && (!toPresenter.canTransitTo(transitionDef.transitionType) || animationPatchRequired)) {
				// Because && binds tighter than ||, this holds when there is no old presenter, or
				// when the old one supports COMPLEX and no patch is needed.
				if (fromPresenter == null || fromPresenter.canTransitFrom(TransitionType.COMPLEX) && !animationPatchRequired) {
					if (fromPresenter == null) {
						// With no old view to fade, this goes straight to revealing the new
						// presenter.
						transitFromBackground();
					} else {
						// Raised so the old view covers the new one while it fades out.
						fromPresenter.getView().bringToFront(); // normally should be already...
						// The new view is shown opaque beneath the old one, and only the old view
						// fades. Nulling animationIn makes the finish handler expect a single end.
						Animation outAnimation = TransitionDefinition.createDefaultAnimation_Out();
						this.transitionDef.animationOut = outAnimation;
						this.transitionDef.animationIn = null;
						IView v = toPresenter.getView();
						v.setAlpha(1f);
						v.setVisible(true);

						toPresenter.start();
						// The fade waits until the new presenter signals it is ready through
						// waitBeforeStart.
						toPresenter.waitBeforeStart(() -> {
							runTransition(fromPresenter,outAnimation);
						});
					}
				} else if (!appContext.getVideoTransitionMode().equals(VideoTransitionMode.OFF)  && transitionBackground != null) {
					transitToBackground();
				} else {
					// As a last resort, the old view is made transparent at once and the instant
					// switch is posted.
					PlatformImpl.convertView(fromPresenter.getView()).setAlpha(0f);
					parentView.post(offTransiitonInvoker);
				}
			} else {
		        if (fromPresenter != null) {
			        // When the old presenter cannot handle the type, no out animation is played.
			        if (!fromPresenter.canTransitFrom(transitionDef.transitionType)) {
				        transitionDef.animationOut = null;
			        }
		            if (transitionDef.animationOut != null)
		                runTransition(fromPresenter,transitionDef.animationOut);
		        }
		        if (toPresenter != null && transitionDef.animationIn != null) {
			        IView v = toPresenter.getView();
			        v.setAlpha(1f);
			        v.setVisible(true);
		            runTransition(toPresenter,transitionDef.animationIn);
		        } else {
			        // When neither view animates, the switch happens now. If only the old view
			        // animates, the finish handler ends the transition after that one animation.
			        if (fromPresenter == null || transitionDef.animationOut == null) {
				        offTransiitonInvoker.run();
			        }
			    }
			}
		} else {
			// With effects disabled, the switch is always instant.
			offTransiitonInvoker.run();
		}
	}


	/**
	 * Returns full-size parameters unless the parent is patched, in which case ShelfPatcher sizes
	 * and scales the background view.
	 */
	private FrameLayout.LayoutParams setupBackgroundLayout(){
		if(!ShelfPatcher.isPatchRequired(parentView)){
			return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		}
		return ShelfPatcher.setupBackgroundLayout(parentView,backgroundView);
	}
	/**
	 * Adds the background view over the presenters and fades it in over half of the old
	 * presenter's duration: 600 ms becomes 300 ms. toBgAnimationListener then continues the
	 * transition. With no old presenter, the fade is skipped.
	 */
	private void transitToBackground() {
		if (isRtDebugActive) rtLogAction("transitToBackground");
		backgroundView = new View(parentView.getContext());
		// backgroundView must exist before this call, because a patched layout sets pivot and
		// scale on it.
		FrameLayout.LayoutParams params = setupBackgroundLayout();
		backgroundView.setBackground(transitionBackground);
		// The view is added last, so it draws above the presenter views already in parentView.
		parentView.addView(backgroundView, params);
		if (fromPresenter != null) {
			Animation animation = TransitionDefinition.createDefaultAnimation_In();
			adjustDuration(fromPresenter, null, animation);
			animation.setDuration(animation.getDuration() / 2);
			animation.setAnimationListener(toBgAnimationListener);
			backgroundView.startAnimation(animation);
		} else {
			transitFromBackground();
		}
	}

	/**
	 * The old presenter is stopped and destroyed while hidden by the background. The new presenter
	 * is shown and started, and once it is ready, fromBgAnimationInvoker fades the background out.
	 * Without a new presenter, the background is removed and the switch is instant.
	 */
	private void transitFromBackground() {
		if (fromPresenter != null) {
			fromPresenter.stop();
			fromPresenter.destroy();
		}
		if (toPresenter != null) {
			if (isRtDebugActive) rtLogAction("transitFromBackground: start");
			View v = PlatformImpl.convertView(toPresenter.getView());
			v.setAlpha(1f);
			v.setVisibility(View.VISIBLE);
			toPresenter.start();
			toPresenter.waitBeforeStart(()->toPresenter.getView().post(fromBgAnimationInvoker));
		} else {
			if (backgroundView != null) {
				parentView.removeView(backgroundView);
				backgroundView = null;
			}
			offTransiitonInvoker.run();
		}
	}

	/**
	 * The animation's duration is replaced by the presenters' duration when either of them sets
	 * one.
	 */
	protected void runTransition(IModelPresenter<?> model,Animation an) {
		an.setAnimationListener(aminationListener);
		adjustDuration(fromPresenter,toPresenter,an);
		View v = PlatformImpl.convertView(model.getView());
		v.startAnimation(an);
	}

	@Override
	public void onExternalReady() {
		externalTransitionReady = true;
		if (internalTransitionReady) {
			runActualTransitions();
			externalTransitionReady = false;
			internalTransitionReady = false;
		}
	}

	@Override
	public void setExternalSync(ITransitionMasterSlaveSync presenter, String itemId) {
		if (presenter != null) {
			externalSync = presenter;
			slaveModelId = itemId;
			waitForExternalReady = true;
		}
	}

	@Override
	public ITransitionMasterSlaveSync getExternalSync() {
		return externalSync;
	}

	/**
	 * Counts animation ends until every animation started for the current transition has finished.
	 */
	class AnimationFinishHandler implements Animation.AnimationListener {
		int finishCount = 0;

		public void clear() {
			finishCount = 0;
		}

        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
		public void onAnimationEnd(Animation animation) {
			// Any null field means reset or clean has already run.
			if (transitionDef == null || parentView == null || transitionEndListener == null) {
				if (isLogTrace()) logTrace("onAnimationEnd: transition cancelled, skip");
				return; // was cancelled
			}
            // Ends from animations that are not in the current definition are logged and dropped.
            if (animation == transitionDef.animationIn || animation == transitionDef.animationOut) {
				finishCount++;
                // The target is 2 only when both presenters and both animations exist. Old view
                // fading with no in animation gives 1, and one end then finishes the transition.
                int targetCount = fromPresenter != null && transitionDef.animationOut != null && toPresenter != null && transitionDef.animationIn != null ? 2 : 1;
				if (finishCount == targetCount) {
                    if (isLogTrace()) logTrace("onAnimationEnd - ready, invoking listener");
                    ITransitionEndListener l = transitionEndListener;
					IModelPresenter<?> from = fromPresenter;
					IModelPresenter<?> to = toPresenter;

					// The state is copied and cleared before the call, so the listener can start
					// the next invoke on this object.
					clean();
					l.onTransitionEnd(from , to, SystemClock.elapsedRealtime() - animationStart,false);
				} else {
					if (isLogTrace()) logTrace("onAnimationEnd: finished " + finishCount +  " of " + targetCount + " animations");
				}
			} else {
				logWarning("onAnimationEnd: unexpect animation event");
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}
}
