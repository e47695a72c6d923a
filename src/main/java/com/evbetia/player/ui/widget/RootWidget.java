/*
 * Top-level container widget that scales its model's fixed design size to the pixel size of its
 * host container, and links the widget tree to the playlist item presenter above it. Size changes
 * and layout passes run setScale, which fills a ScreenRect through getContainerRect and applies
 * its scale and translation to the view. The same rect then places overlay views and converts
 * child coordinates to pixels. It also forwards play reports upward as size percentages, and keeps
 * a registry of slave transitions keyed by master id so that a master starts its slaves together.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.PlaylistPresenter;
import com.evbetia.player.ui.ScreenPresenter;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.ui.item.CompositeItemPresenter;
import com.evbetia.player.ui.item.PlaylistItemPresenter;
import com.evbetia.player.ui.transition.ITransitionMasterSlave;
import com.evbetia.player.ui.transition.TransitionMasterSlaveSync;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.ISizeable;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.view.ScaleAlignment;
import com.evbetia.player.ui.widget.base.ContainerWidget;
import com.evbetia.util.OsUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class RootWidget extends ContainerWidget<RootWidgetModel> implements ISizeable {

	/**
	 * Last accepted container size in pixels. Both stay 0 until a positive width and height
	 * arrive, and setScale compares them with the model size.
	 */
	int containerWidth = 0;
	int containerHeight = 0;

	public long measureCount = 0L;
	public long layoutCount = 0L;
	public long reqLayoutCount = 0L;

	/**
	 * Copies the model's horizontal and vertical alignment, defaulting each to FIT_CENTER when
	 * unset, before the base update runs. getContainerRect switches on these fields, and a switch
	 * on a null enum would throw.
	 */
	@Override
    protected void updateItemView(ModelUpdateInfo<? extends RootWidgetModel> info) {
		RootWidgetModel model = getModel();
		if (model != null) {
			this.scaleAlignH = model.getScaleAlignH();
	    	if (this.scaleAlignH == null) {
	    		this.scaleAlignH = ScaleAlignment.FIT_CENTER;	//default
	    	}
	    	this.scaleAlignV = model.getScaleAlignV();
	    	if (this.scaleAlignV == null) {
	    		this.scaleAlignV = ScaleAlignment.FIT_CENTER;	//default
	    	}
		}

		super.updateItemView(info);
	}
	
	/**
	 * Drops the references to the parent presenter and both views after the base teardown.
	 */
	@Override
	public void destroy() {
		logDebug("root destroy");
		
		super.destroy();
		parentPresenter = null;
		parentView = null;
		overlayView = null;
	}
	
	@Override
	public void stop() {
		logDebug("root stop");
		
		super.stop();
	}

	/**
	 * Repeated or non-positive sizes are ignored; for example, setSize(0, 1080) changes nothing.
	 */
	@Override
	public void setSize(int width, int height) {
		if ((containerWidth != width || containerHeight != height) && width > 0 && height > 0) {
			containerWidth = width;
			containerHeight = height;

			// scaling is delayed until both the model and the view are set
			if (getModel() != null && getPresenterView() != null) {
				setScale(true);
			}
		}
	}
	
	CompositeItemPresenter parentPresenter;
	IContainerView parentView;
	IContainerView overlayView;
	IAppContext appContext;
	ScaleAlignment scaleAlignH;
	ScaleAlignment scaleAlignV;
	
    /**
     * The root is registered as its own root; the overlay container is kept for getOverlay and
     * setOverlayLayout.
     */
    public RootWidget(CompositeItemPresenter parentPresenter, IContainerView view, IContainerView overlay) {
		this.setRoot(this);
		this.parentPresenter = parentPresenter;
		this.parentView = view;
		this.overlayView = overlay;
		this.appContext = AppContext.getInstance();
    }
	
	public CompositeItemPresenter getParentPresenter() {
		return parentPresenter;
	}

	public PlaylistPresenter getPlaylistPresenter() {
		return parentPresenter != null ? parentPresenter.getPlaylistPresenter() : null;
	}

	public ScreenPresenter getScreenPresenter() {
		PlaylistPresenter playlistPresenter = getPlaylistPresenter();
		return playlistPresenter != null ? playlistPresenter.getScreenPresenter() : null;
	}

	/**
	 * Converts the widget size to whole percentages of the root model size, truncated. For
	 * example, a 480 by 270 widget in a 1920 by 1080 root gives 25 and 25. A zero root dimension
	 * yields 0 instead of dividing by zero, and the click area string is empty unless clicks are
	 * aggregated.
	 */
	public void reportPlay(String mediaKey, String widgetName, float width, float height, boolean aggregateClicks, String aggregateClicksName, 
            long playDuration, int playsCount, int clickCount) {
		if (parentPresenter != null && getModel() != null) {
			int w = getModel().getWidth() != 0f ? (int) (100f * width / getModel().getWidth()) : 0;
			int h = getModel().getHeight() != 0f ? (int) (100f * height / getModel().getHeight()) : 0;
			String clickArea = aggregateClicks ? "aggregateClicksName=" + aggregateClicksName : "";
			parentPresenter.reportPlay(mediaKey, widgetName, w, h, clickArea, playDuration, playsCount, clickCount);
		}
	}
	
	public boolean isPlayReportEnabled() {
		return parentPresenter != null ? parentPresenter.isPlayReportEnabled() : false;
	}

	public IContainerView getOverlay() {
		return overlayView;
	}
	
	/**
	 * Recomputes the scale before the base layout runs; force makes setScale recompute even when
	 * the container already matches the model size.
	 */
	@Override
	public boolean updateLayout(boolean force) {
		setScale(force);
		
		return super.updateLayout(force);
	}
	
	public float getRootOffsetLeft() {
		return screenRect.rootOffsetLeft;
	}
	
	public float getRootOffsetTop() {
		return screenRect.rootOffsetTop;
	}
	
	public float getRootScaleX() {
		return screenRect.scaleX;
	}
	
	public float getRootScaleY() {
		return screenRect.scaleY;
	}

	/**
	 * Rescales only when the container size differs from the model size or force is set, otherwise
	 * the previous rect is kept. The view gets the scale first, then the translation, and
	 * updateScale receives the same factors.
	 */
	private void setScale(boolean force) {
		IView viewToScale = getPresenterView();
		if (getModel() != null && viewToScale != null) {
			if (containerWidth != getModel().width || containerHeight != getModel().height || force) {
				getContainerRect(containerWidth, containerHeight, getModel().width, getModel().height, getModel().keepAspectRatio, screenRect);
				viewToScale.setScale(screenRect.scaleX, screenRect.scaleY);
				viewToScale.setPosition(screenRect.rootTranslateLeft, screenRect.rootTranslateTop);
				updateScale(screenRect.scaleX, screenRect.scaleY);
			}
		}
	}
	
    /**
     * Fills the given rect with a scale and two shifts. Offsets are the scaled content's top-left
     * corner inside the container. Each translation equals its offset plus half of (scaled size
     * minus model size). Only the rect argument is written, so callers can pass a scratch rect.
     */
    private final void getContainerRect(int containerWidth, int containerHeight, float modelWidth, float modelHeight, boolean keepAspectRatio, ScreenRect screenRect) {
        float screenScaleX = containerWidth / modelWidth;
        float screenScaleY = containerHeight / modelHeight;
        if (keepAspectRatio) {
        	// Picks the limiting axis, and the 0.001 margin stops float rounding on an exact fit
        	// from counting as a gap. For example, a 1920 by 1080 model in a 1000 by 1000
        	// container gives a scaled width of 1777.8, above 1000, so width limits at 0.521.
        	// FIT_CENTER then sets the top offset to (1000 - 562.5) / 2 = 218.75.
        	if (modelWidth * screenScaleY < containerWidth - 0.001) {
                screenRect.rootOffsetTop = 0;
                screenScaleX = screenScaleY;
                screenRect.rootTranslateTop = (modelHeight * screenScaleY - modelHeight) / 2;
                switch (scaleAlignH) {
                	case FIT_START: {
                		screenRect.rootOffsetLeft = 0;
                		screenRect.rootTranslateLeft = (modelWidth * screenScaleX - modelWidth) / 2;
                		break;
                	}
                	
                	case FIT_END: {
                		screenRect.rootOffsetLeft = containerWidth - modelWidth * screenScaleX;
                		screenRect.rootTranslateLeft = (float)containerWidth - (modelWidth * screenScaleX + modelWidth) / 2;
                		break;
                	}
                	
                	default: {
                		screenRect.rootOffsetLeft = (containerWidth - modelWidth * screenScaleX) / 2;
                        screenRect.rootTranslateLeft = (containerWidth - modelWidth) / 2;
                		break;
                	}
                }
                
        	} else {
                // Width limits here, so the horizontal factor serves both axes and scaleAlignV
                // places the spare height.
                screenRect.rootOffsetLeft = 0;
                screenScaleY = screenScaleX;
                screenRect.rootTranslateLeft = (modelWidth * screenScaleX - modelWidth) / 2;
                switch (scaleAlignV) {
	            	case FIT_START: {
	            		screenRect.rootOffsetTop = 0;
	            		screenRect.rootTranslateTop = (modelHeight * screenScaleX - modelHeight) / 2;
	            		break;
	            	}
	            	
	            	case FIT_END: {
	            		screenRect.rootOffsetTop = containerHeight - modelHeight * screenScaleX;
	            		screenRect.rootTranslateTop = (float)containerHeight - (modelHeight * screenScaleX + modelHeight) / 2;
	            		break;
	            	}
	            	
	            	default: {
	            		screenRect.rootOffsetTop = (containerHeight - modelHeight * screenScaleX) / 2;
	            		screenRect.rootTranslateTop = (containerHeight - modelHeight) / 2;
	            		break;
	            	}
                }
        	}
        } else {
            // Stretch mode: each axis keeps its own factor and the content fills the container
            // with zero offsets.
            screenRect.rootTranslateLeft = (modelWidth * screenScaleX - modelWidth) / 2;
            screenRect.rootTranslateTop = (modelHeight * screenScaleY - modelHeight) / 2;
            screenRect.rootOffsetLeft = 0;
            screenRect.rootOffsetTop = 0;
        }
        screenRect.scaleX = screenScaleX;
        screenRect.scaleY = screenScaleY;
    }

	/**
	 * Output of getContainerRect. Offsets are in container pixels, and translations are the
	 * matching view positions as derived there.
	 */
	static class ScreenRect {
        public float rootOffsetLeft = 0f;
        public float rootOffsetTop = 0f;
        public float rootTranslateLeft = 0f;
        public float rootTranslateTop = 0f;
    	public float scaleX = 1.0f;
    	public float scaleY = 1.0f;
	}
	
	/**
	 * Rect from the last setScale, read by the offset and scale getters and by setOverlayLayout.
	 * Until the first scaling it holds scale 1 and zero shifts.
	 */
	ScreenRect screenRect = new ScreenRect();

	/**
	 * Filled by the first getFullScreenPixelRect(widget) call and reused for every later call.
	 */
	ScreenRect screenSizeRect;
	
	@Override
	protected void initViewLayout(IContainerView view) {
		view.setDimensions(getModel().width, getModel().height);
	}
	
	/**
	 * Children are always clipped except on Android, where the base class decides.
	 */
	@Override
	protected boolean isClipChildren() {
		return !OsUtil.isAndroid() ? true : super.isClipChildren();
	}

	/**
	 * Uses the parent presenter's full-screen rect, falling back to the platform's rect for this
	 * view when there is no parent.
	 */
	protected Rect getScreenPixelRect() {
		if (getParentPresenter() != null) {
			return getParentPresenter().getFullScreenPixelRect();
		} else {
			return Platform.UI.getFullScreenPixelRect(getView());
		}
	}
	
	/**
	 * Builds a fresh rect for the full screen size instead of the container, leaving screenRect
	 * untouched; a model must be set.
	 */
	public ScreenRect getFullScreenPixelRect() {
		Rect screenRect = getScreenPixelRect();
		RootWidgetModel model = getModel();
		ScreenRect rect = new ScreenRect();
		getContainerRect(screenRect.width(), screenRect.height(), model.width, model.height, model.keepAspectRatio, rect);
		return rect;
	}

	/**
	 * Maps a child's model left, top, width and height to screen pixels, rounding each edge. For
	 * example, with scale 0.5 and zero offsets, a child at left 100 and width 200 spans pixels 50
	 * to 150.
	 */
	public Rect getFullScreenPixelRect(IWidget<?> widget) {
		if (screenSizeRect == null) {
			screenSizeRect = getFullScreenPixelRect();
		}

		WidgetModel childModel = widget.getModel();

		float left = screenSizeRect.rootOffsetLeft + childModel.left * screenSizeRect.scaleX;
		float top = screenSizeRect.rootOffsetTop + childModel.top * screenSizeRect.scaleY;

		return new Rect(Math.round(left),
				Math.round(top),
				Math.round(left + childModel.width * screenSizeRect.scaleX),
				Math.round(top + childModel.height * screenSizeRect.scaleY));
	}
	
	
	/**
	 * Slaves grouped by the id of the master they follow, accessed under this object's lock.
	 */
	HashMap<String, ArrayList<ITransitionMasterSlave>> masterToSlaves = new HashMap<String, ArrayList<ITransitionMasterSlave>>();

	/**
	 * Null slaves and blank master ids are ignored, and a slave registered twice appears twice in
	 * its list.
	 */
	public synchronized void registerAsSlave(ITransitionMasterSlave slave) {
		if (slave != null && StringUtils.isNotBlank(slave.getMasterId())) {
			if (!masterToSlaves.containsKey(slave.getMasterId())) {
				masterToSlaves.put(slave.getMasterId(), new ArrayList<ITransitionMasterSlave>());
			}
			masterToSlaves.get(slave.getMasterId()).add(slave);
		}
	}
	
	/**
	 * Copies the slave list under this object's lock, so registration is not blocked while
	 * transitions start. The master and every slave then start one shared sync in the same
	 * direction, under a lock on the interned id, so syncs of the same master do not interleave.
	 * With no slaves registered, nothing is started here.
	 */
	public void onMasterSync(ITransitionMasterSlave master, boolean isForward) {
		String modelId = master.getModelId();
		ArrayList<ITransitionMasterSlave> slaves = null;
		if (StringUtils.isNotBlank(modelId)) {
			synchronized (this) {
				ArrayList<ITransitionMasterSlave> registered = masterToSlaves.get(modelId);
				if (registered != null) {
					slaves = new ArrayList<ITransitionMasterSlave>(registered);
				}
			}
		}
		if (slaves != null) {
			synchronized (modelId.intern()) {
				TransitionMasterSlaveSync tr = new TransitionMasterSlaveSync(master, slaves);
				master.startTransition(tr, isForward);
				for (ITransitionMasterSlave slave : slaves) {
					slave.startTransition(tr, isForward);
				}
			}
		}
	}


	/**
	 * Places an overlay view from the model's root-relative origin, scaled and offset by
	 * screenRect. For example, root point (100, 50) with scale 0.5 and left offset 20 gives x = 20
	 * + 50 = 70.
	 */
	public void setOverlayLayout(IView view, WidgetModel<?> model) {
		float left = screenRect.rootOffsetLeft;
		float top = screenRect.rootOffsetTop;
		float scaleX = screenRect.scaleX;
		float scaleY = screenRect.scaleY;
		view.setDimensions(model.width * scaleX, model.height * scaleY);
		PointF point = model.localToRoot(new PointF(0, 0));
		view.setPosition(left + point.x * scaleX, top + point.y * scaleY);
	}

	public PointF getCumulativeScale() {
		return new PointF(screenRect.scaleX, screenRect.scaleY);
	}

	/**
	 * The root's position is set only by setScale, so the base positioning is skipped.
	 */
	@Override
	protected void updatePosition() {

	}

	/**
	 * Advances the playlist only when this root's parent item is the playlist's current item;
	 * otherwise it returns false and nothing moves.
	 */
	@Override
	public boolean switchToNextSlide() {
		PlaylistItemPresenter parent = getParentPresenter();
		if (parent != null && parent.getPlaylistPresenter().getCurrentItemPresenter() == parent) {
			parent.getPlaylistPresenter().switchToNextSlide();
			return true;
		} else {
			return false;
		}
	}
}
