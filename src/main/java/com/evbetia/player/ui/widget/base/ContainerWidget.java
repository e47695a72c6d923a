/*
 * Keeps an ordered list of child widgets built from the model's child models, and forwards
 * lifecycle, layout, scale and transition calls to them. Each child model becomes a widget through
 * the platform's widget mapper. An ErrorWidget stands in when no widget class is mapped or the
 * mapped class cannot be instantiated, and a touch widget follows right after the child when its
 * touch settings have any effect. Transitions fan out to every child and report back to
 * presenterState only after each child has called back, counted by a listener made for that call.
 * A model update rebuilds all children when the child model list changes.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.ContainerWidgetModel;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.touch.TouchWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.IModelPresenter;
import com.evbetia.player.ui.ModelPresenterState;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.widget.ErrorWidget;
import com.evbetia.player.ui.widget.IWidget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.Validate;

public abstract class ContainerWidget<Model extends ContainerWidgetModel<Model>> extends WidgetBase<Model> implements IScalable, IWidgetContainer {
    /**
     * Kept in creation order, and a touch widget directly follows the widget it wraps.
     */
    private final List<IWidget<?>> children = new ArrayList<>();

    /**
     * Returns the live list, not a copy, so callers see and can change the container's children.
     */
    public synchronized List<IWidget<?>> getChildren() {
        return children;
    }

    public ContainerWidget() {
    }

    @Override
    public void start() {
        // The container starts before its children, which start in list order. stop follows the
        // same order.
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
    public void prepareTransitionTo(final ITransitionable.OnPrepareListener onPreparedListener, TransitionType transType, TransitionConf transitionConf) {
        presenterState.setOnPreparedListener(onPreparedListener);
        // A new listener per call keeps each transition's count separate. presenterState's stored
        // listener is told only after every child has reported prepared, or at once when there are
        // no children.
        new ContainerPrepareListener().prepare(presenterState, children, transType, transitionConf, isLogDebug());
    }

    @Override
    public void prepareTransitionFrom(final ITransitionable.OnSuspendListener onSuspendListener, TransitionType transitionType) {
        presenterState.setOnSuspendedListener(onSuspendListener);
        new ContainerSuspendListener().suspend(presenterState, children, transitionType, isLogDebug());
    }

    @Override
    public void beforeTransitionFrom(TransitionType transitionType) {
        // Forwarded to every child in list order.
        for (IModelPresenter<?> modelPresenter : children) {
            modelPresenter.beforeTransitionFrom(transitionType);
        }
    }

    @Override
    public void beforeTransitionTo(TransitionType transitionType) {
        for (IModelPresenter<?> modelPresenter : children) {
            modelPresenter.beforeTransitionTo(transitionType);
        }
    }

    @Override
    public boolean canTransitFrom(TransitionType transType) {
        // A single refusing child blocks the transition, and an empty container always allows it.
        for (IModelPresenter<?> modelPresenter : children) {
            if (!modelPresenter.canTransitFrom(transType)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean canTransitTo(TransitionType transType) {
        for (IModelPresenter<?> modelPresenter : children) {
            if (!modelPresenter.canTransitTo(transType)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void destroy() {
        // Children are torn down before the container's own teardown.
        removeChildren();
        super.destroy();
    }

    private void removeChildren() {
        if (isLogDebug()) {
            logTrace("destroyChildren");
        }
        // Every child is stopped before any view is removed or any widget is destroyed.
        for (IWidget<?> widget : children) {
            widget.stop();
        }
        if (getPresenterView() != null) {
            getPresenterView().removeAllViews();
        }
        for (IWidget<?> widget : children) {
            widget.destroy();
            // Parent links are cleared so that destroyed children no longer reach this container.
            if (widget instanceof IWidgetChild) {
                ((IWidgetChild) widget).setParent(null);
            }
        }
        // The list is cleared only after both loops, so it stays intact while they iterate over
        // it.
        children.clear();
    }

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends Model> updateInfo) {
        super.updateItemView(updateInfo);
        Model model = getModel();
        Model oldModel = getOldModel();

        // The first update, which has no old model, builds the children. Later updates rebuild all
        // of them only when the child model list differs, and otherwise keep them.
        if (oldModel == null || chdilrenListChanged(model, oldModel)) {
            if (oldModel != null) {
                removeChildren();
            }
            createChildren();
        }
    }

    protected void createChildren() {
        Model model = getModel();

        for (WidgetModel<?> child : model.getChildren()) {
            createChildWidget(child);
        }

        // Children made while the container is already started are started at once, because
        // start() has already run.
        if (isStarted()) {
            for (IWidget<?> widget : children) {
                widget.start();
            }
        }
    }

    protected boolean chdilrenListChanged(Model newModel, Model oldModel) {
        // Uses list equality, so a change in order, in count or in any element's equality counts
        // as a change.
        return !newModel.getChildren().equals(oldModel.getChildren());
    }

    protected IWidget<?> createChildWidget(WidgetModel<?> model) {
        IWidget<?> widget = createdWidget(getPresenterView(), this, model, true);
        children.add(widget);

        // The touch widget gets the touch settings, the child model and the created widget, and is
        // kept only when it has any effect. The return value is always the primary widget.
        if (model.touch != null) {
            // add a touch widget if the touch settings have any effect
            TouchWidgetModel touchModel = new TouchWidgetModel(model.touch, model, widget);
            if (touchModel.hasAnyEffect()) {
                IWidget<?> touchWidget = createdWidget(getPresenterView(), this, touchModel, true);
                children.add(touchWidget);
            }
        }
        return widget;
    }

    protected void removeChild(IWidget<?> widget) {
        // Taken out of the list first so that later forwarding calls skip it. It is then stopped,
        // detached from the view and destroyed.
        children.remove(widget);
        widget.stop();
        getPresenterView().removeView(widget.getView());
        widget.destroy();
    }

    @Override
    public boolean updateLayout(boolean force) {
        boolean res = super.updateLayout(force);
        for (IWidget<?> w : children) {
            // The child call comes first in the expression, so every child is laid out even after
            // res is true. The result is true if the container or any child reported true.
            res = w.updateLayout(force) || res;
        }
        return res;
    }

    public static IWidget<?> createdWidget(IContainerView presenterView, IWidgetContainer parent, WidgetModel<?> model, boolean addToView) {
        IWidget<?> widget = createWidgetInstance(model);
        // The parent is set before createModelView, so the widget can reach its parent while it
        // builds its view.
        if (widget instanceof IWidgetChild) {
            ((IWidgetChild) widget).setParent(parent);
        }

        widget.createModelView(presenterView, model);
        if (addToView) {
            presenterView.addView(widget.getView());
        }
        return widget;
    }

    public static IWidget<?> createWidgetInstance(WidgetModel<?> model) {
        String errorMessage = null;
        IWidget<?> widget = null;
        Class<? extends WidgetModel> modelClass = model.getClass();
        // Looks up the widget class for the model's exact runtime class.
        Class<? extends IWidget> widgetClass = Platform.INSTANCE.getWidgetMapper().getWidgetClass((Class<? extends WidgetModel<?>>) modelClass);

        if (widgetClass != null) {
            try {
                // newInstance needs an accessible no-argument constructor, and any exception it
                // throws is turned into an error message.
                widget = widgetClass.newInstance();
            } catch (Exception e) {
                errorMessage = "error creating widget for " + model.getClass().getSimpleName() +
                        ", pease update player.\nError detail: \n" + e;
            }
        }

        // A missing mapping and a failed construction both end in an ErrorWidget, so this never
        // returns null.
        if (widget == null) {
            if (errorMessage == null) {
                // Every Model, Widget or Presenter in the simple name is removed, so
                // TextWidgetModel becomes Text.
                errorMessage = "No widget is installed for " + model.getClass().getSimpleName().replaceAll("(Model|Widget|Presenter)", "") + ", please update player";
            }
            widget = new ErrorWidget(errorMessage);
        }
        return widget;
    }

    /**
     * Passes the new root scale on to all scalable children.
     */
    @Override
    public void updateScale(float rootScaleX, float rootScaleY) {
        for (IWidget<?> widget : children) {
            if (widget instanceof IScalable) {
                // Each child is guarded separately, so a failing child shows the error on itself
                // and the remaining children still get the new scale.
                try {
                    ((IScalable) widget).updateScale(rootScaleX, rootScaleY);
                } catch (Throwable e) {
                    String error = "error while updating scale " + e;
                    logError(error, e);
                    widget.setViewError(error);
                }
            }
        }
    }

    public <ParamType> void traverseWidgets(IWidgetVisitor<ParamType> visitor, ParamType param) {
        // Visits direct children only and does not enter nested containers.
        for (IWidget<?> widget : children) {
            visitor.visit(widget, param);
        }
    }

    /**
     * Counts the outstanding prepared callbacks for one transition and tells presenterState once
     * the count reaches zero.
     */
    public static class ContainerPrepareListener implements ITransitionable.OnPrepareListener {
        ModelPresenterState presenterState;
        int callbackCunt;

        public void prepare(ModelPresenterState presenterState, List<? extends IModelPresenter<?>> children, TransitionType transType, TransitionConf transitionConf, boolean isLogDebug) {
            this.presenterState = presenterState;

            // The count is set before any child is asked, so a child that calls back during its
            // own prepareTransitionTo is counted correctly. The debug set is likewise filled
            // before each call.
            callbackCunt = children.size();
            if (callbackCunt > 0) {
                if (isLogDebug) {
                    // The set of children still to report exists only with debug logging. Without
                    // it, callbacks are counted but their senders are not checked.
                    debugSet = new HashSet<>();
                }
                for (IModelPresenter<?> presenter : children) {
                    if (debugSet != null) {
                        debugSet.add(presenter);
                    }
                    presenter.prepareTransitionTo(this, transType, transitionConf);
                }
            } else {
                this.presenterState.onPrepared();
            }
        }

        Set<IModelPresenter<?>> debugSet;

        /**
         * Synchronized so that callbacks from different threads decrement the count one at a time.
         * In debug mode, a callback after zero or from an unknown sender fails validation.
         */
        @Override
        public synchronized void onPrepared(ITransitionable sender) {
            if (debugSet != null) {
                Validate.isTrue(callbackCunt != 0, "child onPrepared is not supposed to be called here!");
                Validate.isTrue(debugSet.remove(sender), "callback from unknown presenter!");
                AppContext.logger().trace(this, "child onPrepared " + sender.getClass().getSimpleName() + " (" + debugSet.size() + " remaining)");
            }

            // For example, with three children the third callback takes the count from 1 to 0 and
            // fires presenterState.onPrepared exactly once.
            if (--callbackCunt == 0) {
                if (debugSet != null) {
                    Validate.isTrue(debugSet.isEmpty(), "child onPrepared: zero counter non-empty set, not expected!");
                    AppContext.logger().trace(this, "child onPrepared ready");
                }
                presenterState.onPrepared();
            }
        }
    }

    /**
     * Uses the same counting scheme as the prepare listener, but for suspend callbacks, and ends
     * in presenterState.onSuspended.
     */
    public static class ContainerSuspendListener implements ITransitionable.OnSuspendListener {
        ModelPresenterState presenterState;
        int callbackCunt;

        public void suspend(ModelPresenterState presenterState, List<? extends IModelPresenter<?>> children, TransitionType transType, boolean isLogDebug) {
            this.presenterState = presenterState;

            callbackCunt = children.size();
            if (callbackCunt > 0) {
                if (isLogDebug) {
                    debugSet = new HashSet<>();
                }
                for (IModelPresenter<?> presenter : children) {
                    if (debugSet != null) {
                        debugSet.add(presenter);
                    }
                    presenter.prepareTransitionFrom(this, transType);
                }
            } else {
                this.presenterState.onSuspended();
            }
        }

        Set<IModelPresenter<?>> debugSet;

        @Override
        public synchronized void onSuspended(ITransitionable sender) {
            if (debugSet != null) {
                Validate.isTrue(callbackCunt != 0, "child onSuspend is not supposed to be called here");
                Validate.isTrue(debugSet.remove(sender), "callback from unknown presenter!");
                AppContext.logger().debug(this, "child onSuspended " + sender.getClass().getSimpleName() + " (" + debugSet.size() + " remaining)");
            }

            // Only the last outstanding child's callback reaches zero and notifies presenterState.
            if (--callbackCunt == 0) {
                if (debugSet != null) {
                    Validate.isTrue(debugSet.isEmpty(), "child onSuspended: zero counter non-empty set, not expected!");
                    AppContext.logger().debug(this, "child onSuspend ready");
                }

                presenterState.onSuspended();
            }
        }
    }

    @Override
    public long getAutoDuration() {
        // longest of own and children's auto durations
        long autoDuration = super.getAutoDuration();
        for (IWidget<?> widget : children) {
            // An empty container returns its own duration unchanged.
            autoDuration = Math.max(autoDuration, widget.getAutoDuration());
        }
        return autoDuration;
    }

    /**
     * Callback for traverseWidgets, given each direct child together with the caller's parameter.
     */
    public static interface IWidgetVisitor<ParamType> {
        void visit(IWidget<?> widget, ParamType param);
    }
}
