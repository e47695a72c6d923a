package com.evbetia.player.ui;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.view.IView;

/**
 * presenters start stop and create main item views
 */
@SuppressWarnings("ALL")
public interface IModelPresenter<Model extends ModelElement<Model>> extends ITransitionable {

    /**
     *
     * @param parentView where to create the view
     * @param model to create view on
     * @return the view
     */
    IView createView(IView parentView, Model model);

    /**
     * Creates the main view to present the model.
     * @param parentView the containing view
     * @param model to create the view on
     * @return the created view
     * @throws ClassCastException if the model does not match the presenter type
     */
    IView createModelView(IView parentView, ModelElement<?> model) throws ClassCastException;

    /**
     * Update model data in the presenter view.
     * @param updateInfo the model updating data
     */
    void update(ModelUpdateInfo<? extends Model> updateInfo);

    /**
     * Get the presented model if any.
     * @return presented model.
     */
    Model getModel();

    /**
     * Get the presentation view if any.
     * @return the presentation view
     */
    IView getView();

    /**
     * Set the error text of view presentation, should not happen.
     * @param error the view error text
     */
    void setViewError(String error);

    /**
     * Get the view error that might have occurred.
     * @return the view error.
     */
    String getViewError();
    /**
     * Clears only the view error and refreshes the error view. In ModelPresenterBase a model error
     * text is untouched, so hasError and getError can still report it afterwards, and the error
     * box stays if that text is non-empty.
     */
    void clearViewError();

    /**
     * Wether this presenters displays an error.
     * @return true if error presentation is active.
     */
    boolean hasError();

    /**
     * The error of this view, could be the model or views.
     * @return the error
     */
    String getError();

    /**
     * Set the target time when the presentation is starting.
     * @param startTime the target time
     */
    void setStartTargetTime(long startTime);

    /**
     * Get the target time when the presentation is starting.
     * @return the start target time
     */
    long getStartTargetTime();

    /**
     * Start the presentation of the model.
     */
    void start();

    /**
     * Stop the presentation of the model.
     */
    void stop();

    /**
     * Stop all activities and destroy all views that might be created.
     * NO method call must be possible after destroy().
     */
    void destroy();

    /**
     * Wait is this presentation wants to start later.
     * @param runnable will be executed when this presentation wants to start.
     */
    void waitBeforeStart(Runnable runnable);

}
