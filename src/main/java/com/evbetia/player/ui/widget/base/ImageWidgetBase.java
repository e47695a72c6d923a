/*
 * Shows a media file as an image in a platform image view, rebuilding that view only when the
 * model is completely loaded and its media file differs from the one already shown. Loading is
 * asynchronous: a listener that holds the widget weakly reports success or failure, and either way
 * posts a runnable that calls onPrepared on the presenter state. A transition requested while a
 * view exists registers its listener with that presenter state. Start and stop drive a play time
 * counter, and a click count is reset at play end and on each load result.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.widget.base.WebImage;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IFileImageView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.view.ScaleAlignment;
import com.evbetia.player.ui.widget.IWidget;
import com.evbetia.player.ui.widget.RootWidget;
import com.evbetia.player.util.TimeCounter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.ObjectUtils;

public class ImageWidgetBase<Model extends WidgetModel<Model> & IMediaFile> extends WidgetBase<Model> implements IWidgetChild, IClicksReporter {

	/**
	 * Measures play time between start and reportPlayEnd; it is reset on start and on load
	 * failure, and it is only started when the widget has no error.
	 */
	TimeCounter playCounter;
	protected AtomicInteger clickCount;

	protected IFileImageView view;
	/**
	 * File the current view was built for, compared with the model's media so an unchanged image
	 * is not reloaded.
	 */
	File media;
	boolean isPrepared = false;

	/**
	 * Posted to the widget's view after either load outcome, so onPrepared runs from the view's
	 * post queue rather than inside the load callback.
	 */
	Runnable firePreparedInvoker = new Runnable() {
		@Override
		public void run() {
			presenterState.onPrepared();
		}
	};

	public ImageWidgetBase(){
		super();
		view = null;
		playCounter = new TimeCounter(2000L);
		clickCount = new AtomicInteger(0);
	}

	@Override
	protected void updateItemView(ModelUpdateInfo<? extends Model> update){

		Model model = this.getModel();

		super.updateItemView(update);

		// Nothing is shown until the model is completely loaded; the base update has already run
		// by this point.
		if(!model.isCompletelyLoaded()){
			return;
		}

		// An existing view for an equal file is kept; ObjectUtils.equals also treats two nulls as
		// equal, so repeated updates do not reload the image.
		if(view != null && ObjectUtils.equals(this.media, this.getModel().getMedia())){
			return;
		}

		File media = this.getModel().getMedia();
		this.media = media;

		if(media == null){
			// Only the first missing-media error is set, so an existing error message is not
			// overwritten.
			if(!hasError()){
				setViewError("no media loaded");
			}
			return;
		}

		// An old view for a different file is detached and destroyed before its replacement is
		// created and added.
		if( view != null ){
			view.removeFromParent();
			view.destroy();
			view = null;
			isPrepared = false;
		}

		view = Platform.UI.createFileImageView(getPresenterView());
	
		view.setDimensions(model.width, model.height);
		view.setKeepAspectRatio(model.keepAspectRatio);
		getPresenterView().addView(view);

		if(AppContext.logger().isTrace(this)){
			AppContext.logger().trace(this, "loading image " + media.getName());
		}

		IWidgetChild parentWidget =  getParent();
		RootWidget root = parentWidget.getRoot();
		Rect rect = root.getFullScreenPixelRect(this);
		// fall back to the parent's rect when this widget has no size yet
		if(rect.width() <= 0 || rect.height() <= 0){
			IWidget widget = null;
			// Only a parent that is itself a widget gives a rect to fall back on; otherwise the
			// zero-sized rect is passed on unchanged.
			if(parentWidget instanceof IWidget){
				widget = (IWidget) parentWidget;
			}
			if(widget != null){
				rect = root.getFullScreenPixelRect(widget);
			}
		}

		// The listener holds the widget only weakly, so a pending load does not keep the widget
		// reachable.
		view.setImageLoadListener(new PhotoLoadListener<Model>(this));

		// The image is loaded at the rect's pixel size; for example, a 1920 by 1080 rect requests
		// the image at 1920 by 1080.
		view.loadImage(media.getAbsolutePath(), rect.width(), rect.height(), model.keepAspectRatio);
	}

	/**
	 * Receives load results for one image view and forwards them to the widget if it is still
	 * reachable, dropping its reference after the first result.
	 */
	static class PhotoLoadListener<Model extends WidgetModel<Model> & IMediaFile> implements IFileImageView.IImageLoadListener {

		WeakReference<ImageWidgetBase<Model>> widgetRef = null;

		PhotoLoadListener(ImageWidgetBase<Model> widget){
			widgetRef = new WeakReference<>(widget);
		}

		@Override
		public void onSuccess(IFileImageView view) {
			ImageWidgetBase<Model> widget = widgetRef != null ? widgetRef.get() : null;
			Model model = widget != null ? widget.getModel() : null;
			if(widget != null && model != null){
				// On success, clicks and both error texts are cleared and the onLoadSuccess hook
				// runs before the prepared notification is posted.
				widget.clickCount.set(0);
				widget.clearViewError();
				widget.onLoadSuccess();
				model.setErrorText(null);
				widget.setViewError(null);
				if(AppContext.logger().isTrace(widget)){
					if(model.getMedia() != null){
						AppContext.logger().trace(widget, "image ready, setting prepared state " + model.getMedia().getName());
					} else {
						if(model instanceof WebImage){
							String fileName = ((WebImage) model).getCacheName();
							AppContext.logger().warn(widget, "media is null in onSuccess " + fileName);
						} else {
							AppContext.logger().warn(widget, "media is null in onSuccess " + model.getDisplayName());
						}
					}
				}
				widget.getView().post(widget.firePreparedInvoker);
			}
			reset();
		}

		@Override
		public void onFailure(IFileImageView view, String message) {
			ImageWidgetBase<Model> widget = widgetRef != null ? widgetRef.get() : null;
			if(widget != null){
				// Failure still posts the prepared notification, so a registered transition
				// listener is reached; the error text names the model and the file.
				widget.playCounter.reset();
				widget.clickCount.set(0);
				widget.setViewError(widget.getModel().getDisplayName() + ": could not decode image (" + message + ") " + widget.getModel().getMedia().getName());
				widget.getView().post(widget.firePreparedInvoker);
			}
			if(AppContext.logger().isTrace(this)){
				AppContext.logger().trace(this, "image error, setting prepared state");
			}
			// Clearing the reference makes any later callback on this listener do nothing to the
			// widget.
			reset();
		}

		public void reset(){
			if(widgetRef != null){
				widgetRef.clear();
			}
			widgetRef = null;
		}
	}

	/**
	 * Hook for subclasses, called on each successful load before the prepared notification is
	 * posted.
	 */
	public void onLoadSuccess(){
	}

	@Override
	public void reportClick(IView.TouchEvent event){
		// The message reads clickCount before the increment, so the first click is logged with a
		// count of 0.
		if(isNotifyOn() || AppContext.logger().isDebug(this)){
			String msg =
				"Registered click on image " + (getModel().getMedia() != null ? getModel().getMedia().getName() : null)
				+ ", widgetName = " + getModel().name
				+ ", clickCount = " + clickCount
			;
			AppContext.logger().debug(this, msg);
			showNotificationIfEnabled(msg);
		}
		clickCount.incrementAndGet();
	}

	@Override
	public void start(){
		if(isStarted()){
			return;
		}
		if(isLogDebug()){
			Model model = getModel();
			if(model != null){
				File media = model.getMedia();
				logDebug("starting image " + media + " " + (media != null ? media.length() + " bytes " : ""));
			} else {
				logWarning("not initialized on start");
			}
		}
		playCounter.reset();
		// A widget in error keeps a reset counter that is not started.
		if(!hasError()){
			playCounter.start();
		}
		super.start();
	}

	@Override
	public void stop(){
		// Play end is reported only for a started widget, so stopping twice does not end the
		// counter twice.
		if(isStarted()){
			reportPlayEnd();
			super.stop();
		}
	}

	@Override
	public void prepareTransitionTo(ITransitionable.OnPrepareListener listener, TransitionType type, TransitionConf conf) {
		// With a view present, the listener goes to the presenter state that the posted prepared
		// runnable notifies; without a view the base handling applies.
		if(view != null){
			presenterState.setOnPreparedListener(listener);
		} else {
			super.prepareTransitionTo(listener, type, conf);
		}
	}

	@Override
	public void destroy(){
		if(view != null){
			view.removeFromParent();
			view.destroy();
			view = null;
		}
		super.destroy();
	}

	protected void reportPlayEnd(){
		TimeCounter counter = getPlayCounter();
		// Ends and then resets the counter and clears clicks, closing one play period.
		counter.end();
		counter.reset();
		clickCount.set(0);
	}

	public TimeCounter getPlayCounter(){
		return playCounter;
	}

	public void setScaleType(ScaleAlignment alignment){
		if(view != null){
			view.setScaleType(alignment);
		}
	}

	public void setScaleType(ScaleAlignment alignmentX, ScaleAlignment alignmentY){
		if(view != null){
			// The X alignment is always applied; the two-axis form follows only when a Y alignment
			// is given.
			view.setScaleType(alignmentX);
			if(alignmentY != null){
				view.setScaleType(alignmentX, alignmentY);
			}
		}
	}

	public void setKeepAspectRatio(boolean keepAspectRatio){
		if(view != null){
			view.setKeepAspectRatio(keepAspectRatio);
		}
	}

}
