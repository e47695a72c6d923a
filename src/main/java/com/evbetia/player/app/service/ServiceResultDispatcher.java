/*
 * Delivers a typed result or an error to registered IServiceResultListeners on the UI thread.
 * Listeners are weak keys of a map guarded by its own lock. Each dispatch call copies the current
 * listeners under that lock, then posts one runnable through appContext that calls every copied
 * listener in turn.
 */
package com.evbetia.player.app.service;

import com.evbetia.player.app.conf.IAppContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ServiceResultDispatcher<T> {
  /**
   * Null values make this a weak set: a duplicate add keeps one entry, and a listener held only
   * here may be collected and silently miss later results.
   */
  Map<IServiceResultListener<T>, Object> listeners = new WeakHashMap<>(1);
  IAppContext appContext;

  public ServiceResultDispatcher(IAppContext appContext) {
    this.appContext = appContext;
  }

  public void addListener(IServiceResultListener<T> listener) {
    synchronized (listeners) {
      listeners.put(listener,null);
    }
  }

  public void removeListener(IServiceResultListener<T> listener) {
    synchronized (listeners) {
      listeners.remove(listener);
    }
  }

  public void dispatchResult(final AbstractHttpService.AsyncRequestToken request, final T result) {
    final List<IServiceResultListener> dispatchListeners;
    synchronized (listeners) {
      // Copying first means listener calls happen outside the map lock and see exactly the
      // listeners registered at dispatch time.
      dispatchListeners = new ArrayList<>(listeners.size());
      for (IServiceResultListener<T> key : listeners.keySet()) {
        dispatchListeners.add(key);
      }
    }
    appContext.runOnUIThread(new Runnable() {
      @Override
      public void run() {
        synchronized (dispatchListeners) {
          for (IServiceResultListener listener : dispatchListeners) {
            listener.onResult(request, result);
          }
        }
      }
    });
  }

  public void dispatchError(final AbstractHttpService.AsyncRequestToken request, final Exception ex,
      final String errorMessage) {
    // Same snapshot-then-post sequence as dispatchResult, so results and errors from one
    // dispatcher reach the same listener set.
    final List<IServiceResultListener> dispatchListeners;
    synchronized (listeners) {
      dispatchListeners = new ArrayList<>(listeners.size());
      for (IServiceResultListener<T> key : listeners.keySet()) {
        dispatchListeners.add(key);
      }
    }
    appContext.runOnUIThread(new Runnable() {
      @Override
      public void run() {
        synchronized (dispatchListeners) {
          for (IServiceResultListener listener : dispatchListeners) {
            listener.onError(request,ex,errorMessage);
          }
        }
      }
    });
  }
}
