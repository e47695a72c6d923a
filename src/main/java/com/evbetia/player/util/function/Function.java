/*
 * Generic one-method mapping from an input of type F to a result of type T.
 */
package com.evbetia.player.util.function;

public interface Function<F, T> {
  T apply(F input);
}
