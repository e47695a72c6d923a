/*
 * Wraps an Android View so that model code can drive it through IView: position, size, margins,
 * gravity, visibility, scale, posting work, and touch listeners. Each bridge stores itself as its
 * view's tag, and getParent relies on this to map an Android parent back to its
 * ContainerViewBridge. Layout methods edit the view's existing LayoutParams and create FrameLayout
 * params when none exist, so they work before the view is attached. Static helpers convert the
 * player's alignment enums into Gravity flags for this class and its subclasses.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.view.ScaleAlignment;

import java.util.ArrayList;
import java.util.List;

public class ViewBridge extends Loggable implements IView {
	protected View view;
	/**
	 * Created lazily by the first addOnClickListener call; null means no touch listener has been
	 * installed.
	 */
	List<OnClickListener> onClickListeners;

	public ViewBridge(View view) {
		this.view = view;
		// The tag links the Android view back to this bridge, which is how getParent finds the
		// parent's bridge.
		view.setTag(this);
	}

	public View getView() {
		return view;
	}

	public Context getContext() {
		return view.getContext();
	}

	@Override
	public void setAlpha(float a) {
		view.setAlpha(a);
	}


	@Override
	public IContainerView getParent() {
		// Assumes any parent is a ViewGroup.
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			Object tagObj = parent.getTag();
			if (tagObj instanceof ContainerViewBridge) {
				return (ContainerViewBridge) tagObj;
			} else {
				// An untagged parent is wrapped in a new bridge on every call, so repeated calls
				// return different objects.
				logError("parent tag is not a view bridge");
				return new ContainerViewBridge(parent);
			}
		}
		return null;
	}

	@Override
	public void removeFromParent() {
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
	}

	@Override
	public void setPosition(float left, float top) {
		view.setX(left);
		view.setY(top);
	}

	@Override
	public void setDimensions(float width, float height) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			// With no params yet, FrameLayout params are created; sizes are rounded, so 10.5
			// becomes 11.
			params = new FrameLayout.LayoutParams(Math.round(width), Math.round(height));
		} else {
			params.width = Math.round(width);
			params.height = Math.round(height);
		}
		view.setLayoutParams(params);
	}

	@Override
	public void setMargins(float left, float top, float right, float bottom) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		ViewGroup.MarginLayoutParams marginParams = null;
		if (params instanceof ViewGroup.MarginLayoutParams) {
			marginParams = (ViewGroup.MarginLayoutParams) params;
		} else if (params == null) {
			// Missing params become MATCH_PARENT FrameLayout params; params of any other
			// non-margin type are logged and left untouched.
			marginParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		if (marginParams != null) {
			marginParams.setMargins(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
			view.setLayoutParams(marginParams);
		} else {
			logError("can't set margins to layout params " + params);
		}
	}

	@Override
	public boolean post(Runnable runnable) {
		return view.post(runnable);
	}

	@Override
	public boolean postDelayed(Runnable runnable, long delayMillis) {
		return view.postDelayed(runnable, delayMillis);
	}

	@Override
	public boolean removeCallbacks(Runnable runnable) {
		return view.removeCallbacks(runnable);
	}

	protected void setLayoutGravitiy(int gravity) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if(params == null) {
			params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		// Only FrameLayout and LinearLayout params carry a gravity; for any other type the error
		// is logged and the params are reapplied unchanged.
		if(params instanceof FrameLayout.LayoutParams) {
			((FrameLayout.LayoutParams) params).gravity = gravity;
		} else if(params instanceof LinearLayout.LayoutParams) {
			((LinearLayout.LayoutParams) params).gravity = gravity;
		} else {
			logError("can't assign gravitiy in " + params);
		}
		view.setLayoutParams(params);
	}

	@Override
	public void setPositionAlign(Alignment align) {
		int gravity = alignToGravity(align);
		setLayoutGravitiy(gravity);
	}

	/**
	 * Null or an unlisted value gives NO_GRAVITY; each listed value combines one horizontal and
	 * one vertical flag, for example BOTTOM_RIGHT gives RIGHT | BOTTOM.
	 */
	public static int alignToGravity(Alignment align) {
		if(Alignment.CENTER.equals(align)) {
			return Gravity.CENTER;
		}
		int gravity = Gravity.NO_GRAVITY;
		if(align != null) {
			switch (align) {
				case TOP_LEFT:
					gravity |= Gravity.LEFT | Gravity.TOP;
					break;
				case BOTTOM_LEFT:
					gravity |= Gravity.LEFT | Gravity.BOTTOM;
					break;
				case CENTER_LEFT:
					gravity |= Gravity.LEFT | Gravity.CENTER_VERTICAL;
					break;
				case TOP_RIGHT:
					gravity |= Gravity.RIGHT | Gravity.TOP;
					break;
				case BOTTOM_RIGHT:
					gravity |= Gravity.RIGHT | Gravity.BOTTOM;
					break;
				case CENTER_RIGHT:
					gravity |= Gravity.RIGHT | Gravity.CENTER_VERTICAL;
					break;
				case TOP_CENTER:
					gravity |= Gravity.CENTER_HORIZONTAL | Gravity.TOP;
					break;
				case BOTTOM_CENTER:
					gravity |= Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
					break;
				case CENTER:
					gravity |= Gravity.CENTER;
					break;
				default:
					break;
			}
		}
		return gravity;
	}

	public static int scaleTypeToGravityX(ScaleAlignment type) {
		// The type must be non-null, because switching on a null enum throws NullPointerException;
		// FIT_START gives absolute LEFT while FIT_END gives layout-relative END.
		switch (type) {
			case FIT_START:
				return Gravity.LEFT;
			case FIT_END:
				return Gravity.END;
			default:
				return Gravity.CENTER_HORIZONTAL;
		}
	}

	public static int scaleTypeToGravityY(ScaleAlignment type) {
		switch (type) {
			case FIT_START:
				return Gravity.TOP;
			case FIT_END:
				return Gravity.BOTTOM;
			default:
				return Gravity.CENTER_VERTICAL;
		}
	}

	/**
	 * For example FIT_START with FIT_END yields LEFT | BOTTOM.
	 */
	public static int scaleTypeToGravity(ScaleAlignment typeX, ScaleAlignment typeY) {
		return scaleTypeToGravityX(typeX) | scaleTypeToGravityY(typeY);
	}

	@Override
	public void setVisible(boolean visible) {
		// Hiding changes only a VISIBLE view to INVISIBLE, so a GONE view stays GONE; showing sets
		// VISIBLE from either state.
		if(!visible) {
			if(view.getVisibility() == View.VISIBLE) {
				view.setVisibility(View.INVISIBLE);
			}
		} else {
			view.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean isVisible() {
		return view.getVisibility() == View.VISIBLE;
	}

	@Override
	public boolean isDisplayed() {
		return view.getVisibility() != View.GONE;
	}

	@Override
	public void setDisplayed(boolean displayed) {
		// Displaying only restores a GONE view, so an INVISIBLE view stays invisible; setVisible
		// and setDisplayed each control one state.
		if(displayed) {
			if(view.getVisibility() == View.GONE) {
				view.setVisibility(View.VISIBLE);
			}
		} else {
			view.setVisibility(View.GONE);
		}
	}

	@Override
	public void setScale(float sx, float sy) {
		view.setScaleX(sx);
		view.setScaleY(sy);
	}

	public void setUnresctrictedMargins() {
		// Right and bottom margins of minus half Integer.MAX_VALUE widen the space the parent
		// offers when measuring, so the view is not limited to the parent's bounds.
		final int VERY_BIG_SIZE = Integer.MAX_VALUE / 2;
		setMargins(0, 0, -VERY_BIG_SIZE, -VERY_BIG_SIZE);
		// A pivot at the top-left corner makes setScale grow the view from its position instead of
		// from its centre.
		view.setPivotX(0);
		view.setPivotY(0);
	}

	@Override
	public void setIsOverlay() {
		//NOP
	}

	@Override
	public void bringToFront() {
		view.bringToFront();
	}

	@Override
	public boolean prepare(Runnable onPrepared) {
		// Reports ready at once without running onPrepared.
		return true;
	}

	@Override
	public void addOnClickListener(OnClickListener listener) {
		if (onClickListeners == null) {
			onClickListeners = new ArrayList<>(1);

			// Installed once and replaces any touch listener already set on the view; it fires for
			// every MotionEvent, not only taps.
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					TouchEvent touchEvent = new TouchEvent(ViewBridge.this,event.getX(),event.getY());
					boolean result = false;
					//make a copy of listeners because of possibility of listeners update inside
					OnClickListener[] listenersCopy = onClickListeners.toArray(new IView.OnClickListener[onClickListeners.size()]);
					for(IView.OnClickListener listener : listenersCopy) {
						if (listener.onClick(touchEvent)) {
							result = true;
						}
					}
					return result;
				}
			});
		}
		onClickListeners.add(listener);
	}

	@Override
	public void removeOnClickListener(OnClickListener listener) {
		if (onClickListeners != null) {
			// The touch listener stays installed, and with an empty list it returns false, leaving
			// the touch unconsumed.
			onClickListeners.remove(listener);
		}
	}

	@Override
	public void dispose() {
		//NOP
	}
}
