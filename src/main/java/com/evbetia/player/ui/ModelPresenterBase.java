/*
 * Builds and maintains the on-screen view for one model element, keeping a container view, an
 * optional error box, a debug text box and a loading indicator in step with the model. createView
 * makes the container and feeds the model through update, which moves the model listener
 * subscription, lets the subclass redraw through updateItemView, then refreshes the error box, the
 * loading indicator and any info notification. The presenter also listens to its model, so model
 * changes arrive through onUpdate and take the same path. start and stop toggle the subscription
 * and the model's data updates, destroy tears the view down, and the transition hooks hand prepare
 * and suspend listeners to a ModelPresenterState.
 */
package com.evbetia.player.ui;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IModelListener;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.widget.base.ScaleTransform;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.graphics.Color;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.ILoadingView;
import com.evbetia.player.ui.view.IRegionView;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.view.IView;

import org.apache.commons.lang3.StringUtils;

/**
 * The base class for model presenters.
 */
abstract public class ModelPresenterBase<Model extends ModelElement<Model>> extends Loggable
        implements IModelPresenter<Model>, IModelListener<Model> {

    /**
     * Error text view shown inside errorBox; it is null whenever no error is displayed, and
     * createErrorView only builds a new one while it is null.
     */
    private ITextView errorView;
    ITextView debugTextView;
    private Model model;
    /**
     * Previous model, non-null only while update runs, so subclasses can compare old and new
     * models through getOldModel inside updateItemView.
     */
    private Model oldModel;
    private boolean isStarted;
    private IContainerView presenterView;
    IContainerView errorBox;
    IContainerView debugTextContainer;
    /**
     * Prevents adding this listener twice and tells unsubscribeFromModel whether there is a
     * registration to remove.
     */
    private boolean isSubscribedToModel = false;
    protected ModelPresenterState presenterState;
    private String viewError = null;
    private ILoadingView loadingView;
    long targetStartTime;
    protected IAppContext appContext;

    /**
     * The state object is given this presenter so its prepare and suspend listeners receive it as
     * their argument.
     */
    protected ModelPresenterBase() {
        presenterState = new ModelPresenterState(this);
        appContext = AppContext.getInstance();
    }

    /**
     *
     * @param parentView where to create the view
     * @param model to create view on
     * @return the view
     */
    @Override
    public IView createView(IView parentView, Model model) {
        // With view tracing enabled the whole model is logged, otherwise only its class.
        if (isLogTrace()) {
            if (! AppContext.logger().isViewTraceEnabled())
                logTrace("create view on " + model.getClass());
            else
                logTrace("create view on " + model);
        }
        // The container must exist before update runs, because the error, loading and notification
        // steps attach to it.
        this.presenterView = createPresenterView(parentView);
        // Passes the new model through the normal update path, so the first view is built the same
        // way as later updates.
        update(new ModelUpdateInfo<>(264, model));
        return presenterView;
    }

    /**
     *
     * @param parentView where to create the view
     * @param model to create view on
     * @return the view
     * @throws ClassCastException
     */
    @Override
    public IView createModelView(IView parentView, ModelElement<?> model) throws ClassCastException {
        // The cast is checked only against the erased bound ModelElement, so a model of the wrong
        // type is not rejected here but where typed subclass code first uses it.
        return createView(parentView, (Model) model);
    }

    @Override
    public void onUpdate(ModelUpdateInfo<? extends Model> updateInfo) {
        // Model change notifications reuse update, so listener-driven and direct updates follow
        // one path.
        update(updateInfo);
    }

    @Override
    public void update(ModelUpdateInfo<? extends Model> updateInfo) {
        if (isLogDebug()) {
            logTrace("update " + updateInfo);
        }
        // unsubscribeFromModel works on the model field, so it has to run while that field still
        // holds the old model, before the assignment below replaces it.
        oldModel = getModel();
        if (updateInfo.getSource() != oldModel)
            unsubscribeFromModel();
        model = updateInfo.getSource();
        // Subscribes only when the model object changed; an update carrying the same instance
        // keeps the existing registration.
        if (model != oldModel)
            subscribeToModel();
        if (updateInfo.hasUpdate())
            try {
                // A failure in the subclass redraw is logged and shown as a view error instead of
                // propagating, so the error and loading views below are still refreshed.
                updateItemView(updateInfo);
            } catch (Throwable t) {
                appContext.getLogger().error(this, "error updating item view", t);
                setViewError(t + "");
            }
        updateErrorView();
        updateLoadingView();
        // The model is dereferenced here and in updateLoadingView, so update needs an update whose
        // source is non-null.
        String infoText = model.getInfoText();
        // Info text is shown once and then cleared on the model, so later updates do not repeat
        // it; while there is no view the text stays on the model for a later update.
        if (!StringUtils.isEmpty(infoText) && (getPresenterView() != null)) {
            showNotificationIfEnabled(infoText);
            model.setInfoText(null);
        }
        // Cleared after the update so getOldModel returns null outside update.
        oldModel = null;
    }

    protected abstract void updateItemView(ModelUpdateInfo<? extends Model> updateInfo);

    /**
     * Does nothing without a model or when already subscribed.
     */
    protected void subscribeToModel() {
        if (model != null && !isSubscribedToModel) {
            model.addModelListener(this);
            isSubscribedToModel = true;
        }
    }

    /**
     * The flag is cleared in every case; if the model is already null while the flag is set, the
     * listener cannot be removed and an error is logged instead.
     */
    protected void unsubscribeFromModel() {
        if (model != null && isSubscribedToModel) {
            model.removeModelListener(this);
        }
        if (model == null && isSubscribedToModel)
            logError("model set to null without unsubscribing first, memory leak expected!!!");
        isSubscribedToModel = false;
    }

    public Model getModel() {
        return model;
    }

    @Override
    public IView getView() {
        return presenterView;
    }

    protected Model getOldModel() {
        return oldModel;
    }

    /**
     * Default container fills the parent; subclasses may override it to supply a different
     * container.
     */
    protected IContainerView createPresenterView(IView parentView) {
        IContainerView v = Platform.UI.createContainerView(parentView);
        v.setDimensions(IView.MATCH_PARENT, IView.MATCH_PARENT);
        return v;
    }

    protected IContainerView getPresenterView() {
        return presenterView;
    }

    /**
     * Update the error view, based on the model error and the view error.
     */
    protected void updateErrorView() {
        String error = null;
        if (getModel() != null) {
            error = model.getErrorText();
        }
        boolean hasModelError = !StringUtils.isEmpty(error);
        // By operator precedence this is (model present and model error) or view error present: an
        // empty model error with viewError "x" gives true, and both empty gives false.
        boolean hasViewError = model != null && hasModelError || viewError != null;
        // Errors are shown only while notifications are on; otherwise, or with no error, the box
        // is detached and both references dropped, so the next error builds a fresh box.
        if (hasViewError && getAppContext().getSharedStore().isNotifyOn()) {
            // A model error takes priority over a view error when both exist.
            if (hasModelError)
                createErrorView(error);
            else
                createErrorView(viewError);
        } else {
            if (errorBox != null)
                errorBox.removeFromParent();
            errorView = null;
            errorBox = null;
        }
    }

    protected void createErrorView(String error) {
        // The box is built once per shown error and only while a container exists; later calls
        // just replace the text.
        if (errorView == null && presenterView != null) {
            ScaleTransform scale = getModelScale();
            ITextView textView = Platform.UI.createUITextView(presenterView);
            textView.setTextSize(11);
            // Size fallback: if the view reports less than 11 after being set to 11, say 5, the
            // size becomes 121 / 5 = 24; a reported 0 uses divisor 2, giving 60 and avoiding
            // division by zero.
            if (textView.getTextSize() < 11)
                textView.setTextSize(121 / (textView.getTextSize() > 0 ? textView.getTextSize() : 2));
            textView.setTextAlign(ITextView.TextAlignment.CENTER);
            textView.setTextColor(0xffCC0000);
            textView.setPositionAlign(IView.Alignment.CENTER);
            textView.setDimensions(IView.MATCH_PARENT, IView.WRAP_CONTENT);
            textView.setPadding(15, 15, 15, 15, scale);
            textView.setSingleLine(false);
            errorView = textView;
            IContainerView box = Platform.UI.createContainerView(presenterView);
            // Corner radius is the scaled 4 clamped to the range 2 to 6: a scaled value of 10
            // gives 6, and 1 gives 2.
            box.setRoundedBackgroundColor(Color.getColor(0xFFEFEF, 0.8f), Math.min(Math.max(scale.syRound(4), 2), 6), 1, Color.getColor(0xFFAAAA, 1.0f));
            box.addView(textView);
            box.setPositionAlign(IView.Alignment.CENTER);
            box.setDimensions(IView.MATCH_PARENT, IView.WRAP_CONTENT);
            presenterView.addView(box);
            errorBox = box;
        }
        if (AppContext.logger().isDebug(this))
            AppContext.logger().debug(this, "creating error view " + error);
        // The text goes through getSafeMessage before it is displayed.
        if (errorView != null)
            errorView.setContent("⚠ " + getSafeMessage(error));
    }

    /**
     * Shows debug text in a box at the bottom center, created on the first non-empty text; empty
     * or null text removes the box, and the next non-empty text builds it again.
     */
    protected void showDebugInfo(String debugInfo, int color) {
        if (!StringUtils.isEmpty(debugInfo)) {
            if (debugTextView == null) {
                ScaleTransform scale = getModelScale();
                ITextView textView = Platform.UI.createUITextView(presenterView);
                textView.setTextSize(10);
                textView.setTextAlign(ITextView.TextAlignment.CENTER);
                textView.setPositionAlign(IView.Alignment.CENTER);
                textView.setDimensions(IView.MATCH_PARENT, IView.WRAP_CONTENT);
                textView.setPadding(5, 5, 5, 5, scale);
                textView.setSingleLine(false);
                debugTextView = textView;
                debugTextContainer = Platform.UI.createContainerView(presenterView);
                debugTextContainer.setRoundedBackgroundColor(Color.getColor(0xCCCCCC, 0.4f), 4);
                debugTextContainer.setPositionAlign(IView.Alignment.BOTTOM_CENTER);
                debugTextContainer.setDimensions(IView.MATCH_PARENT, IView.WRAP_CONTENT);
                debugTextContainer.setMargins(5, 5, 5, 5, scale);
                debugTextContainer.addView(debugTextView);
                presenterView.addView(debugTextContainer);
            }
            // Color and content are set on every call, so one box can switch between messages.
            debugTextView.setTextColor(color);
            debugTextView.setContent("\uD83D\uDEE0 " + debugInfo);
        } else {
            if (debugTextContainer != null) {
                debugTextContainer.removeFromParent();
                debugTextView = null;
                debugTextContainer = null;
            }
        }
    }

    @Override
    public void setViewError(String error) {
        // Compares references: an equal but distinct string still counts as a change and refreshes
        // the error view, while the same instance or null to null does nothing.
        if (viewError != error) {
            viewError = error;
            updateErrorView();
        }
    }

    @Override
    public String getViewError() {
        return viewError;
    }

    @Override
    public void clearViewError() {
        // Unlike setViewError, this refreshes the error view even when there was no view error.
        viewError = null;
        updateErrorView();
    }

    @Override
    public boolean hasError() {
        // When viewError is null the model is read, so this needs a model; getError below checks
        // for null instead.
        return viewError != null || model.hasError();
    }

    @Override
    public String getError() {
        // A view error is returned ahead of any model error.
        if (viewError != null)
            return viewError;
        if (model != null && model.hasError())
            return model.getErrorText();
        return null;
    }

    protected void createLoadingView() {
        // Created once; repeated calls keep the existing indicator.
        if (loadingView == null)
            loadingView = Platform.UI.createLoadingView(getPresenterView());
    }

    protected void removeLoadingView() {
        if (loadingView != null)
            loadingView.removeFromParent();
        loadingView = null;
    }

    protected void updateLoadingView() {
        // The indicator shows while loading is incomplete and error-free; a model error removes it
        // even if loading never completed.
        if (!model.isLoadComplete() && !model.hasError()) {
            createLoadingView();
            loadingView.setProgress(model.getDisplayName(), model.getDataSize(), model.getLoadProgress());
        } else
            removeLoadingView();
    }

    /**
     * Debug activation of data update
     */
    public void activateUpdate() {
        // Forwards to the model, so a model must be set.
        model.activateUpdate();
    }

    /**
     * Debug deactivations of data updates
     */
    public void deactivateUpdate() {
        model.deactivateUpdate();
    }

    @Override
    public void setStartTargetTime(long startTime) {
        targetStartTime = startTime;
    }

    @Override
    public long getStartTargetTime() {
        return targetStartTime;
    }

    @Override
    public void start() {
        // The subscription is ensured on every call, while data updates are activated only on the
        // change from stopped to started.
        subscribeToModel();
        if (!isStarted) {
            if (isLogDebug()) {
                logTrace("start");
            }
            isStarted = true;
            activateUpdate();
        }
    }

    @Override
    public void beforeTransitionTo(final TransitionType transitionType) {
    }

    @Override
    public boolean canTransitTo(TransitionType transitionType) {
        return true;
    }

    @Override
    public void beforeTransitionFrom(final TransitionType transitionType) {
    }

    @Override
    public boolean canTransitFrom(TransitionType transitionType) {
        return true;
    }

    @Override
    public void prepareTransitionTo(final ITransitionable.OnPrepareListener onPreparedListener, TransitionType transitionType, TransitionConf conf) {
        // Because prepared is set first, ModelPresenterState calls the listener immediately,
        // within this call.
        presenterState.setPrepared(true);
        presenterState.setOnPreparedListener(onPreparedListener);
    }

    @Override
    public void prepareTransitionFrom(final ITransitionable.OnSuspendListener onSuspendListener, TransitionType transitionType) {
        // Suspended is set first, so the listener is called at once and then cleared by
        // ModelPresenterState.
        presenterState.setSuspended(true);
        presenterState.setOnSuspendedListener(onSuspendListener);
    }

    /**
     * Hook run by stop when the presenter was started; the default only turns off the model's data
     * updates.
     */
    protected void deactivateOnStop() {
        deactivateUpdate();
    }

    @Override
    public void stop() {
        // Unsubscribes on every call, but deactivation runs only when the presenter was started.
        unsubscribeFromModel();
        if (isStarted) {
            if (isLogDebug()) {
                logTrace("stop");
            }
            deactivateOnStop();
            isStarted = false;
        }
    }

    @Override
    public void destroy() {
        if (isLogDebug()) {
            logTrace("destroy");
        }
        // stop has to run before the model is nulled, so unsubscribeFromModel can still remove the
        // listener instead of logging the leak error.
        stop();
        if (getPresenterView() != null) {
            // Children are removed, the container detached and disposed, and the references below
            // nulled so later calls see no view and no model.
            presenterView.removeAllViews();
            presenterView.removeFromParent();
            presenterView.dispose();
        }
        presenterView = null;
        model = null;
        oldModel = null;
        errorView = null;
        loadingView = null;
    }

    public boolean isStarted() {
        return isStarted;
    }

    protected void showNotification(String message) {
        String safeMessage = getSafeMessage(message);
        Platform.UI.showScreenNotification(getPresenterView(), safeMessage);
    }

    protected void showNotificationIfEnabled(String message) {
        if (isNotifyOn())
            showNotification(message);
    }

    protected String getSafeMessage(String message) {
        // Uses the AppContext singleton, not the appContext field.
        return AppContext.getInstance().getSafeMessage(message);
    }

    public boolean isNotifyOn() {
        return getAppContext().getSharedStore().isNotifyOn();
    }

    public IAppContext getAppContext() {
        // Falls back to the singleton when the field is null.
        return appContext != null ? appContext : AppContext.getInstance();
    }

    public void setTestModel(Model model) {
        // Assigns the model directly, skipping subscription and any view update.
        this.model = model;
    }

    /**
     * Sets the screen color as an opaque background of the view.
     *
     * @param view in which to set the background
     */
    public void setViewScreenColor(IRegionView view) {
        Integer color = getScreenColor();
        if (color != null) {
            // The shift binds tighter than the OR, so this ORs 0xFF000000 and forces full alpha:
            // 0x00336699 becomes 0xFF336699.
            view.setBackgroundColor(color | 0xFF << 24); // always opaque!
        }
    }

    /**
     * shorthand for "appContext.getSharedStore().getScreenColor()"
     *
     * @return the screen color, or black if none is set
     */
    public Integer getScreenColor() {
        Integer color = appContext.getSharedStore().getScreenColor();
        if (color == null)
            color = 0xFF000000;
        return color;
    }

    public ScaleTransform getModelScale() {
        Model currentModel = getModel();
        // Without a model a shared default scale is used, so error and debug views can still be
        // sized.
        return currentModel != null ? currentModel.getModelScale() : ModelElement.defaultModelScale;
    }

    @Override
    public void waitBeforeStart(Runnable startApp) {
        // Runs the callback at once on the calling thread; subclasses may override to start later.
        startApp.run();
    }

}
