/*
 * Stands in for a handler shared under an id: load, retry and progress queries are forwarded to
 * the wrapped handler, and it never schedules updates of its own. Error and info text set here
 * override the wrapped handler's text for this delegate only; while they are unset, the wrapped
 * values show through. Listeners are registered both on the wrapped handler and locally, so
 * updates dispatched by either one reach them.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.model.base.IModelListener;
import com.evbetia.player.model.base.ModelElement;

public class SharedUpdateHandlerDelegate<Model extends ModelElement<?>> extends NotifyUpdateHandler<Model> {

  IUpdateHandler<Model> updateHandler;
  String infoText = null;
  String errorText = null;
  String sharedId = null;

  public SharedUpdateHandlerDelegate( String sharedId, Model owner, IUpdateHandler<Model> updateHandler, String cacheName ) {
    // The parent disables update support and marks load complete, but the load queries below ask
    // the wrapped handler instead.
    super( owner, cacheName, false );

    this.updateHandler = updateHandler;
    this.sharedId = sharedId;
  }

  @Override
  public boolean isLoadComplete() {
    return updateHandler.isLoadComplete();
  }

  @Override
  public boolean isCompletelyLoaded() {
    return updateHandler.isCompletelyLoaded();
  }

  @Override
  public boolean retryFailedDownloads() {
    return updateHandler.retryFailedDownloads();
  }

  @Override
  public void resetFailedDownloads() {
    updateHandler.resetFailedDownloads();
  }

  @Override
  public boolean hasError() {
    // Example: with errorText null and the wrapped handler reporting an error, this is true and
    // getErrorText returns the wrapped text; after setErrorText("x") both report "x".
    return errorText != null || updateHandler.hasError();
  }

  @Override
  public String getErrorText() {
    return errorText == null ? updateHandler.getErrorText() : errorText;
  }

  @Override
  public void setErrorText( String text ) {
    errorText = text;
  }

  @Override
  public boolean hasInfo() {
    return infoText != null || updateHandler.hasInfo();
  }

  @Override
  public String getInfoText() {
    return infoText == null ? updateHandler.getInfoText() : infoText;
  }

  @Override
  public void setInfoText( String text ) {
    infoText = text;
  }

  @Override
  public int getLoadProgress() {
    return updateHandler.getLoadProgress();
  }

  /**
   * Scheduling calls do nothing and the interval reads as 0, so the wrapped handler's own schedule
   * is left alone.
   */
  @Override
  public void activateUpdate() {
  }

  @Override
  public void activateUpdateIfExpired() {
  }

  @Override
  public void deactivateUpdate() {
  }

  @Override
  public void runUpdate() {
  }

  @Override
  public int getUpdateInterval() {
    return 0;
  }

  @Override
  public void setUpdateInterval( int interval ) {
  }

  @Override
  public boolean isUpdateActive() {
    return false;
  }

  @Override
  public void addModelListener( IModelListener<Model> listener ) {
    updateHandler.addModelListener( listener );
    super.addModelListener( listener );
  }

  @Override
  public void removeModelListener( IModelListener<Model> listener ) {
    updateHandler.removeModelListener( listener );
    super.removeModelListener( listener );
  }

  public String getSharedId() {
    return sharedId;
  }
}
