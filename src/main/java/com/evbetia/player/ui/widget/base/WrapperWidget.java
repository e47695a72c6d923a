/*
 * Keeps a list of child widgets built from the model's children and passes each lifecycle,
 * transition, layout, scale and duration call on to them. A model update rebuilds the children on
 * the first update or when chdilrenListChanged reports a change. Teardown stops the children,
 * removes their views, then destroys and detaches them. Transition preparation and suspension go
 * out to every child through counting listeners, which tell presenterState once the last child has
 * answered.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.base.WrapperWidgetModel;
import com.evbetia.player.ui.IModelPresenter;
import com.evbetia.player.ui.ModelPresenterState;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.widget.IWidget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.Validate;

/*
 * Base widget, operating with IModelPresenter
 * */
public abstract class WrapperWidget<Model extends WrapperWidgetModel<Model>> extends WidgetBase<Model> implements IScalable, IWidgetChild, IWidgetContainer {

	public interface IWidgetVisitor<ParamType> {
		void visit(IWidget<?> widget, ParamType param);
	}

	// child widgets
	final private List<IWidget<?>> children = new ArrayList<IWidget<?>>();

	/**
	 * Returns the live list rather than a copy, so a subclass that adds to it (as
	 * EmbedCreativeWidget does) changes what every loop in this class iterates.
	 */
	synchronized public List<IWidget<?>> getChildren() {
		return children;
	}

	@Override
	public void start() {
		// This widget starts before its children; stop below follows the same order.
		super.start();
		for (IWidget<?> widget : children) {
			widget.start();
		}
	}

	@Override
	public void stop() {
		super.stop();
		for (IWidget<?> widget : children) {
			widget.stop();
		}
	}

	@Override
	public void prepareTransitionTo(ITransitionable.OnPrepareListener listener, TransitionType type, TransitionConf conf) {
		// The listener is registered before the children are asked, because with no children
		// ContainerPrepareListener calls presenterState.onPrepared straight away inside prepare.
		presenterState.setOnPreparedListener(listener);
		(new ContainerPrepareListener()).prepare(presenterState, children, type, conf, isLogDebug());
	}

	@Override
	public void prepareTransitionFrom(ITransitionable.OnSuspendListener listener, TransitionType type) {
		presenterState.setOnSuspendedListener(listener);
		// A fresh listener is made per call, since each one holds its own countdown of pending
		// children.
		new ContainerSuspendListener().suspend(presenterState, children, type, isLogDebug());
	}

	@Override
	public void beforeTransitionFrom(TransitionType type) {
		for (IModelPresenter<?> presenter : children) {
			presenter.beforeTransitionFrom(type);
		}
	}

	@Override
	public void beforeTransitionTo(TransitionType type) {
		for (IModelPresenter<?> presenter : children) {
			presenter.beforeTransitionTo(type);
		}
	}

	@Override
	public boolean canTransitFrom(TransitionType type) {
		// Returns false as soon as any child refuses, and true when there are no children.
		for (IModelPresenter<?> presenter : children) {
			if (!presenter.canTransitFrom(type))
				return false;
		}
		return true;
	}

	@Override
	public boolean canTransitTo(TransitionType type) {
		for (IModelPresenter<?> presenter : children) {
			if (!presenter.canTransitTo(type))
				return false;
		}
		return true;
	}

	@Override
	public void destroy() {
		// Children are torn down before the base class destroys this widget itself.
		removeChildren();
		super.destroy();
	}

	private void removeChildren() {

		if (isLogDebug()) {
			logTrace("destroyChildren");
		}

		// Every child is stopped before any view is removed or any child is destroyed.
		for (IWidget<?> widget : children) {
			widget.stop();
		}

		// The presenter view may be null, in which case children are only destroyed.
		if (getPresenterView() != null) {
			getPresenterView().removeAllViews();
		}

		for (IWidget<?> widget : children) {
			widget.destroy();
			if (widget instanceof IWidgetChild) {
				IWidgetChild child = (IWidgetChild) widget;
				// The back link is cleared so a destroyed child no longer refers to this
				// container.
				child.setParent(null);
			}
		}
		// Emptied so a later createChildren starts from an empty list.
		children.clear();
	}

	@Override
	protected void updateItemView(ModelUpdateInfo<? extends Model> info) {

		super.updateItemView(info);

		Model model = getModel();
		Model oldModel = getOldModel();

		// A null oldModel means this is the first update, so children are built with nothing to
		// remove; otherwise they are rebuilt only when chdilrenListChanged says so.
		if (oldModel == null || chdilrenListChanged(model, oldModel)) {

			if (oldModel != null)
				removeChildren();

			createChildren();
		}

	}

	protected void createChildren() {

		WrapperWidgetModel<?> model = getModel();
		// WidgetModel elements get real child widgets. Other elements go to createElementWidget,
		// whose result is not added here.
		for (ModelElement child : model.getChildren()) {

			if (child instanceof WidgetModel<?>) {
				createChildWidget((WidgetModel<?>) child);
			} else {
				createElementWidget(child);
			}

		}

		// Children created while this container is already running are started now; otherwise
		// start() starts them later.
		if (isStarted()) {
			for (IWidget<?> widget : children) {
				widget.start();
			}
		}

	}

	protected boolean chdilrenListChanged(Model model, Model oldModel) {
		// Any new model instance counts as a change; for the same instance the two children lists
		// are compared with equals.
		return (model != oldModel || !model.children.equals(oldModel.children));
	}

	protected IWidget<?> createChildWidget(WidgetModel<?> child) {
		// addToParent is true, so the child's view is also added to this widget's presenter view.
		IWidget<?> widget = createdWidget(getPresenterView(), this, child, true);
		children.add(widget);
		return widget;
	}

	protected IWidget<?> createElementWidget(ModelElement<?> element) {
		// The base version only logs an error and returns null.
		logError("method createElementWidget is not implemented");
		return null;
	}

	protected void removeChild(IWidget<?> widget) {
		// The child is dropped from the list first, then stopped, its view detached, and finally
		// destroyed.
		children.remove(widget);
		widget.stop();
		getPresenterView().removeView(widget.getView());
		widget.destroy();
	}

	@Override
	public boolean updateLayout(boolean ancestorDimensionsChanged) {

		// The result is true if this widget's own dimensions or any child's changed.
		boolean dimensionsChanged = super.updateLayout(ancestorDimensionsChanged);

		for (IWidget<?> widget : children) {
			// The child call comes first in the condition, so every child is laid out even after
			// dimensionsChanged is already true; children get the ancestor flag, not this widget's
			// result.
			if (widget.updateLayout(ancestorDimensionsChanged) || dimensionsChanged) {
				dimensionsChanged = true;
			}
		}

		return dimensionsChanged;
	}

	public static class ContainerPrepareListener implements ITransitionable.OnPrepareListener {

		/**
		 * The state notified once the last child reports.
		 */
		ModelPresenterState presenterState;
		/**
		 * Number of children that have not reported yet.
		 */
		int callbackCunt;
		/**
		 * Created only when debug logging is on; holds the presenters still expected to report.
		 */
		Set<IModelPresenter<?>> debugSet;

		public void prepare(ModelPresenterState presenterState, List<? extends IModelPresenter<?>> presenters, TransitionType type, TransitionConf conf,
				boolean logDebug) {
			this.presenterState = presenterState;
			// The count is set to the full size before any child is asked, so a child that reports
			// synchronously during the loop cannot bring it to zero early. For example, with 3
			// children completion fires on the third callback.
			callbackCunt = presenters.size();
			if (callbackCunt > 0) {
				if (logDebug) {
					debugSet = new HashSet<IModelPresenter<?>>();
				}
				for (IModelPresenter<?> presenter : presenters) {
					if (debugSet != null)
						debugSet.add(presenter);
					presenter.prepareTransitionTo(this, type, conf);
				}
			} else {
				// With no children, preparation completes at once.
				this.presenterState.onPrepared();
			}
		}

		public synchronized void onPrepared(ITransitionable presenter) {
			if (debugSet != null) {
				// These checks run only in debug mode; Validate.isTrue throws when a callback
				// arrives after the count reached zero, or comes from a presenter that is not
				// pending or has already reported.
				Validate.isTrue(callbackCunt != 0, "child onPrepared is not supposed to be called here!");
				Validate.isTrue(debugSet.remove(presenter), "callback from unknown presenter!");
				AppContext.logger().debug(this, "child onPrepared " + presenter.getClass().getSimpleName() + " (" + debugSet.size() + " remaining)");
			}
			// Synchronized so concurrent child callbacks decrement the count one at a time; only
			// the callback that reaches zero notifies presenterState.
			if (--callbackCunt == 0) {
				if (debugSet != null) {
					Validate.isTrue(debugSet.isEmpty(), "child onPrepared: zero counter non-empty set, not expected!");
					AppContext.logger().debug(this, "child onPrepared ready");
				}
				presenterState.onPrepared();
			}
		}

	}

	/**
	 * Works like ContainerPrepareListener, but for suspension and onSuspended.
	 */
	public static class ContainerSuspendListener implements ITransitionable.OnSuspendListener {

		ModelPresenterState presenterState;
		int callbackCunt;
		Set<IModelPresenter<?>> debugSet;

		public void suspend(ModelPresenterState presenterState, List<? extends IModelPresenter<?>> presenters, TransitionType type, boolean logDebug) {
			this.presenterState = presenterState;
			// Set before any child is asked, for the same reason as in prepare.
			callbackCunt = presenters.size();
			if (callbackCunt > 0) {
				if (logDebug) {
					debugSet = new HashSet<IModelPresenter<?>>();
				}
				for (IModelPresenter<?> presenter : presenters) {
					if (debugSet != null)
						debugSet.add(presenter);
					presenter.prepareTransitionFrom(this, type);
				}
			} else {
				this.presenterState.onSuspended();
			}
		}

		@Override
		public synchronized void onSuspended(ITransitionable presenter) {
			if (debugSet != null) {
				Validate.isTrue(callbackCunt != 0, "child onSuspend is not supposed to be called here");
				Validate.isTrue(debugSet.remove(presenter), "callback from unknown presenter!");
				AppContext.logger().debug(this, "child onSuspended " + presenter.getClass().getSimpleName() + " (" + debugSet.size() + " remaining)");
			}

			// Only the final callback notifies presenterState.onSuspended.
			if (--callbackCunt == 0) {
				if (debugSet != null) {
					Validate.isTrue(debugSet.isEmpty(), "child onSuspended: zero counter non-empty set, not expected!");
					AppContext.logger().debug(this, "child onSuspend ready");
				}
				presenterState.onSuspended();
			}
		}
	};

	/**
	 * Creates the widget through ContainerWidget.createWidgetInstance and sets its parent before
	 * createModelView runs; when addToParent is true its view is added to parentView.
	 */
	public static IWidget<?> createdWidget(IContainerView parentView, IWidgetContainer parent, WidgetModel<?> child, boolean addToParent) {

		IWidget<?> child_itm = ContainerWidget.createWidgetInstance(child);
		if (child_itm instanceof IWidgetChild) {
			IWidgetChild widgetChild = (IWidgetChild) child_itm;
			widgetChild.setParent(parent);
		}
		child_itm.createModelView(parentView, child);
		if (addToParent) {
			parentView.addView(child_itm.getView());
		}
		return child_itm;
	}

	public void updateScale(float scaleX, float scaleY) {

		for (IWidget<?> presenter : children) {
			if (presenter instanceof IScalable) {
				// A failure in one child is caught, logged and shown as that child's view error,
				// so the remaining children are still scaled.
				try {
					IScalable scalable = (IScalable) presenter;
					scalable.updateScale(scaleX, scaleY);
				} catch (Throwable t) {
					String msg = "error while updating scale " + t;
					logError(msg, t);
					presenter.setViewError(msg);
				}
			}
		}
	}

	public <ParamType> void traverseWidgets(IWidgetVisitor<ParamType> visitor, ParamType param) {

		// Only direct children are visited, each receiving the same param.
		for (IWidget<?> presenter : children) {
			visitor.visit(presenter, param);
		}
	}

	@Override
	public long getAutoDuration() {
		// The maximum of this widget's own duration and every child's; for example own 0 with
		// children of 5000 and 8000 gives 8000.
		long autoDuration = super.getAutoDuration();
		for (IWidget<?> widget : children) {
			autoDuration = Math.max(autoDuration, widget.getAutoDuration());
		}
		return autoDuration;
	}

}
