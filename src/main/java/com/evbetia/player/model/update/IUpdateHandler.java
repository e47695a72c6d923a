/*
 * Contract for handlers that drive periodic updates of a model element: activation and interval
 * control, load-completion and failed-download tracking, error and info text, and listener
 * management with dispatch of updates, notifications, failures and warnings. ListDownloadRetry is
 * a helper that aggregates failed-download and completion state over a collection of child
 * handlers and caches the results in volatile fields.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IModelListener;
import com.evbetia.player.model.base.ModelElement;

import java.util.List;

public interface IUpdateHandler<Model extends ModelElement<?>>
  {

  public int getUpdateInterval();

  public void setUpdateInterval( int interval );

  public boolean isUpdateActive();

  public void activateUpdate();

  public void activateUpdateIfExpired();

  public void deactivateUpdate();

  public void runUpdate();

  public void markAccessed();

  public void terminate();

  public boolean isTerminated();

  public boolean isLoadComplete();

  public void restartUpdateInterval( int interval );

  public boolean isCompletelyLoaded();

  boolean retryFailedDownloads();

  void resetFailedDownloads();

  public boolean hasError();

  public String getErrorText();

  public void setErrorText( String text );

  public boolean hasInfo();

  public String getInfoText();

  public void setInfoText( String text );

  public int getLoadProgress();

  public int getLoadSize();

  public void addModelListener( IModelListener<Model> listener );

  public void addModelListeners( List<IModelListener<Model>> listeners );

  public void removeModelListener( IModelListener<Model> listener );

  public List<IModelListener<Model>> cloneModelListeners();

  public void dispatchNotification( final String text );

  public void dispatchUpdate( int type );

  public void dispatchUpdate( int type, final Runnable runnableForUiThread );

  public void dispatchUpdate( ModelUpdateInfo<Model> updateInfo );

  public void dispatchUpdate( ModelUpdateInfo<Model> updateInfo, final Runnable runnableForUiThread );

  public void dispatchFailure( final String message, final Throwable e );

  public void dispatchWarning( final String message, final Throwable e );

  public static class ListDownloadRetry
    {
    /**
     * Three states: null means not checked since the last reset, true means a child reported a
     * failure on the last retry, and false means none did.
     */
    private volatile Boolean hasFailedDownloads = null;
    protected volatile boolean isLoadChildrenComplete = false;

    public void resetFailedDownloads( Iterable<? extends IUpdateHandler<?>> children )
      {
      hasFailedDownloads = null;

      if( children != null )
        for( IUpdateHandler<?> updateHandler : children )
          updateHandler.resetFailedDownloads();
      }

    public boolean retryFailedDownloads( Iterable<? extends IUpdateHandler<?>> children )
      {
      Boolean failed = hasFailedDownloads;
      // A retry pass runs only while the state is unknown or failed; once it is false, false is
      // returned without asking the children again until resetFailedDownloads clears it.
      if( failed == null || failed )
        {
        boolean hasError = false;
        // The retry call sits left of || so each child is retried even after an earlier one
        // reported an error; null children give false.
        if( children != null )
          for( IUpdateHandler<?> updateHandler : children )
            hasError = updateHandler.retryFailedDownloads() || hasError;

        hasFailedDownloads = hasError;
        failed = hasError;
        }

      return failed;
      }

    public boolean isLoadChildrenComplete( Iterable<? extends IUpdateHandler<?>> children )
      {
      // Completion is latched: once all children report completely loaded, true is cached and the
      // children are never queried again, and resetting failed downloads does not clear it.
      if( !isLoadChildrenComplete )
        {
        boolean isLoadComplete = true;

        if( children != null )
          for( IUpdateHandler<?> updateHandler : children )
            if( !updateHandler.isCompletelyLoaded() )
              {
              // The first incomplete child ends the scan; a null or empty collection counts as
              // complete.
              isLoadComplete = false;
              break;
              }

        isLoadChildrenComplete = isLoadComplete;
        }

      return isLoadChildrenComplete;
      }
    }
  }
