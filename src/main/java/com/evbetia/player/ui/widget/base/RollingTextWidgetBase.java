/*
 * Shows a model's formatted content through a platform rolling-text presenter that is created
 * lazily after the first content update. A content update posts creation only once a positive
 * horizontal scale is stored, and a later scale change posts it too, so either order leads to one
 * presenter. Scale comes from the root's cumulative scale when rolling-text acceleration is
 * enabled in the shared store, and otherwise from the values passed in. Start resumes the
 * presenter, while stop and a transition away terminate it.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IRollingTextPresenter;

public class RollingTextWidgetBase<Model extends RollingTextWidgetModel<Model>>
extends WidgetBase<Model>
implements IScalable, IWidgetChild {

	private IRollingTextPresenter presenter;
	boolean isAccelerated = false;
	boolean hasInitialUpdate = false;
	/**
	 * Scale handed to the presenter; x stays 0 until updateScale runs, which holds back creation
	 * from content updates.
	 */
	PointF scale = new PointF(0, 0);

	public RollingTextWidgetBase(){
		isAccelerated = false;
	}

	@Override
	protected void updateItemView(ModelUpdateInfo<? extends Model> update) {
		super.updateItemView(update);
		Model model = getModel();
		if(model != null && getPresenterView() != null && update.hasUpdate()){
			// Recorded even when no scale is known yet, so a later updateScale can create the
			// presenter.
			hasInitialUpdate = true;
			if(scale.x > 0){
				if(presenter == null){
					getPresenterView().post(new Runnable() {
						@Override
						public void run() {
							// Rechecked when the post runs, because another posted run may already
							// have created the presenter.
							if(presenter == null){
								createView();
							}
						}
					});
				} else {
					presenter.updateText(model.getFormattedContent());
				}
			}
		}
	}

	@Override
	public void updateScale(float scaleX, float scaleY) {
		// The acceleration flag is reread on every scale change, so it can switch between
		// cumulative and given scale.
		isAccelerated = appContext.getSharedStore().isRollingTextAccelerated();
		if(isAccelerated){
			PointF cumulativeScale = getRoot().getCumulativeScale();
			scale.x = cumulativeScale.x;
			scale.y = cumulativeScale.y;
		} else {
			scale.x = scaleX;
			scale.y = scaleY;
		}
		if(presenter != null){
			presenter.updateScale(scale.x, scale.y);
		} else if(hasInitialUpdate){
			getPresenterView().post(new Runnable() {
				@Override
				public void run() {
					if(presenter == null){
						createView();
					}
				}
			});
		}
	}

	private void createView() {
		isAccelerated = appContext.getSharedStore().isRollingTextAccelerated();
		Model model = getModel();
		presenter = Platform.UI.createRollingTextPresenter(getPresenterView(), model, scale, isAccelerated);
		getPresenterView().addView(presenter.getView());

		// A presenter created after the widget started is resumed here, since start only resumes a
		// presenter that already exists.
		if(isStarted()){
			presenter.resume();
		}
	}

	@Override
	public void start(){
		if(isStarted()){
			return;
		}
		super.start();
		if(presenter != null){
			presenter.resume();
		}
	}

	@Override
	public void prepareTransitionFrom(ITransitionable.OnSuspendListener listener, TransitionType transitionType){
		super.prepareTransitionFrom(listener, transitionType);
	}

	@Override
	public void stop(){
		if(isStarted()){
			super.stop();
		}
		// The presenter is terminated even when the widget was not started.
		if(presenter != null){
			presenter.terminate();
		}
	}

	@Override
	public void beforeTransitionTo(TransitionType transitionType) {
	}

	@Override
	public void beforeTransitionFrom(TransitionType transitionType) {
		if(presenter != null){
			presenter.terminate();
		}
	}

	@Override
	public void destroy(){
		super.destroy();
		presenter = null;
	}

	@Override
	protected boolean isClipChildren(){
		return true;
	}

}
