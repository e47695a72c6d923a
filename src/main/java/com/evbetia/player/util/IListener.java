package com.evbetia.player.util;

/**
 * Receives updates from an observable object.
 */
@FunctionalInterface
public interface IListener<ObservableT, ArgT> {
    void update(ObservableT observable, ArgT data);
}
