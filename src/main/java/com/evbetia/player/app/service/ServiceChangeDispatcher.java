/*
 * Fans out a no-argument change notification to registered Runnables. Listeners are weak keys of a
 * map guarded by its own lock; dispatch copies them under that lock, then runs each one later on
 * the UI thread through appContext.
 */
package com.evbetia.player.app.service;

import com.evbetia.player.app.conf.IAppContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Generic dispatcher that allows to subscribe Runnable listeners and dispatch events to them on the UI thread.
 * Listeners are held by weak references.
 */
public class ServiceChangeDispatcher {
  /**
   * Values are always null, so the map acts as a weak set: adding a listener twice keeps one
   * entry, and a listener nobody else references can be collected and stop being called.
   */
  Map<Runnable, Object> listeners = new WeakHashMap<>(1);
  IAppContext appContext;

  public ServiceChangeDispatcher(IAppContext appContext) {
    this.appContext = appContext;
  }

  public void addListener(Runnable listener) {
    synchronized (listeners) {
      listeners.put(listener,null);
    }
  }

  public void removeListener(Runnable listener) {
    synchronized (listeners) {
      listeners.remove(listener);
    }
  }

  public void dispatch() {
    final List<Runnable> dispatchListeners;
    synchronized (listeners) {
      // The snapshot lets listeners be added or removed during a dispatch without affecting this
      // round, and holds them strongly until the UI runnable has run.
      dispatchListeners = new ArrayList<>(listeners.size());
      for (Runnable key : listeners.keySet()) {
        dispatchListeners.add(key);
      }
    }
    appContext.runOnUIThread(new Runnable() {
      @Override
      public void run() {
        synchronized (dispatchListeners) {
          for (Runnable listener : dispatchListeners) {
            listener.run();
          }
        }
      }
    });
  }
}
