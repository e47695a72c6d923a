/*
 * A value holder whose close releases that value.
 */
package com.evbetia.player.util;

public interface Reference<T> extends AutoCloseable {
    public T getValue();
}
