/*
 * Callback pair that ServiceResultDispatcher invokes on the UI thread with a parsed result or an
 * error.
 */
package com.evbetia.player.app.service;

public interface IServiceResultListener<T> {
  public void onResult(AbstractHttpService.AsyncRequestToken request, T result);

  public void onError(AbstractHttpService.AsyncRequestToken request, Exception e, String message);
}
