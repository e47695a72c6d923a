/*
 * Checked exception for update failures, built from a message or a cause.
 */
package com.evbetia.player.model.update;

public class UpdateException extends Exception {

  public UpdateException( String detailMessage ) {
    super( detailMessage );
  }

  public UpdateException( Throwable throwable ) {
    super( throwable );
  }
}
