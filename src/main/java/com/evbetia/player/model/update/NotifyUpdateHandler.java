/*
 * An update handler whose load counts as already complete and whose update scheduling stays off
 * unless enabled. With support disabled, the activate and deactivate calls only force the active
 * flag to false and runUpdate does nothing; with it enabled, they pass to UpdateHandlerBase.
 * performUpdate is empty, there are never failed downloads to retry, and marking access only
 * touches the cache timestamp when a cache name is set.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.ModelElement;

import org.apache.commons.lang3.StringUtils;

public class NotifyUpdateHandler<Model extends ModelElement<?>> extends UpdateHandlerBase<Model> implements IUpdateHandler<Model> {

  private boolean enableUpdateSupport = false;

  public NotifyUpdateHandler( Model owner, String cacheName ) {
    super( owner, cacheName );
    // Every constructor chains here, so load is complete by default; only the four-argument form
    // overrides it afterwards.
    setLoadComplete( true );
    enableUpdateSupport = false;
  }

  public NotifyUpdateHandler( Model owner ) {
    this( owner, null );
  }

  public NotifyUpdateHandler( Model owner, String cacheName, boolean enableUpdateSupport ) {
    this( owner, cacheName );
    this.enableUpdateSupport = enableUpdateSupport;
  }

  public NotifyUpdateHandler( Model owner, String cacheName, boolean enableUpdateSupport, boolean isLoadComplete ) {
    this( owner, cacheName );
    this.enableUpdateSupport = enableUpdateSupport;
    setLoadComplete( isLoadComplete );
  }

  @Override
  public void activateUpdate() {
    if( enableUpdateSupport )
      super.activateUpdate();
    else
      setUpdateActive( false );
  }

  @Override
  public void activateUpdateIfExpired() {
    if( enableUpdateSupport )
      super.activateUpdateIfExpired();
    else
      setUpdateActive( false );
  }

  @Override
  public void deactivateUpdate() {
    if( enableUpdateSupport )
      super.deactivateUpdate();
    else
      setUpdateActive( false );
  }

  @Override
  public void runUpdate() {
    if( enableUpdateSupport )
      super.runUpdate();
  }

  @Override
  public void markAccessed() {
    if( StringUtils.isNoneBlank( getCacheName() ) )
      AppContext.getInstance().getCacheManager().setAccessTimestamp( getCacheName() );
  }

  public void enableUpdateSupport( boolean enableUpdateSupport ) {
    this.enableUpdateSupport = enableUpdateSupport;
    // Turning support off also deactivates, which with the flag now false just clears the active
    // flag.
    if( !enableUpdateSupport )
      deactivateUpdate();
  }

  @Override
  protected String getItemInfo() {
    return "Notification";
  }

  @Override
  protected void performUpdate() {
  }

  @Override
  public boolean retryFailedDownloads() {
    return false;
  }

  @Override
  public void resetFailedDownloads() {
  }

  @Override
  public boolean isCompletelyLoaded() {
    return true;
  }
}
