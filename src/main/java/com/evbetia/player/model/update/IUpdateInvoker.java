/*
 * Starts and stops an update source and toggles suppression of subsequent traces.
 */
package com.evbetia.player.model.update;

public interface IUpdateInvoker
  {
  public void start();

  public void stop();

  void setSupressSubsequentTraces( boolean isSupressTraces );
  }
