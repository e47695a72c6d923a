/*
 * Keeps observers behind weak references so this list alone does not keep them reachable, and
 * notifies each live one on update; references whose listener was collected are pruned during add
 * (once there are two or more entries), remove and update.
 */
package com.evbetia.player.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WeakListenerList<ObservableT, ArgT> implements IListenerList<ObservableT, ArgT> {
  List<WeakReference<? extends IListener<ObservableT, ArgT>>> listeners;
  
  public void addListener(IListener<ObservableT, ArgT> listener) {
    // Allocated lazily with room for one, so isEmpty reports a never-used list as empty.
    if(listeners == null){
      listeners = new ArrayList<WeakReference<? extends IListener<ObservableT, ArgT>>>(1);
    }
    listeners.add(new WeakReference<IListener<ObservableT,ArgT>>(listener));
    if(listeners.size() > 1){
      Iterator<WeakReference<? extends IListener<ObservableT, ArgT>>> iter = listeners.iterator();
      while(iter.hasNext()){
        IListener<ObservableT, ArgT> l = iter.next().get();
        if(l == null){
          iter.remove();
        }
      }
    }
  }
  
  public void removeListener(IListener<ObservableT, ArgT> listener) {
    if (listeners == null) {
      return;
    }
    Iterator<WeakReference<? extends IListener<ObservableT, ArgT>>> iter = listeners.iterator();
    while (iter.hasNext()) {
      IListener<ObservableT, ArgT> l = iter.next().get();
      // Only the first matching entry is removed; cleared references met before it are dropped
      // too, and a second registration of the same listener stays.
      if (listener.equals(l) || l == null) {
        iter.remove();
        if (l != null) {
          // object is removed from the list, stop
          break;
        }
      }
    }
  }

  public void update(ObservableT observable, ArgT data) {
    if(listeners != null){
      // Iterates a copy so callbacks may add or remove listeners, while cleared references are
      // removed from the live list.
      Iterator<WeakReference<? extends IListener<ObservableT, ArgT>>> iter =
          new ArrayList<WeakReference<? extends IListener<ObservableT, ArgT>>>(listeners).iterator();
      while(iter.hasNext()){
        WeakReference<? extends IListener<ObservableT, ArgT>> ref = iter.next();
        IListener<ObservableT, ArgT> l = ref.get();
        if(l != null) {
          l.update(observable, data);
        } else {
          listeners.remove(ref);
        }
      }
    }
  }

  public boolean isEmpty() {
    return listeners != null ? listeners.isEmpty() : true;
  }

}
