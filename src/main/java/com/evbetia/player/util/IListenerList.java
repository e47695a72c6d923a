package com.evbetia.player.util;

/**
 * A set of listeners that update notifies in turn.
 */
public interface IListenerList<ObservableT, ArgT> {
    void addListener(IListener<ObservableT, ArgT> listener);

    void removeListener(IListener<ObservableT, ArgT> listener);

    /**
     * Passes observable and data to every listener.
     */
    void update(ObservableT observable, ArgT data);

    boolean isEmpty();
}
