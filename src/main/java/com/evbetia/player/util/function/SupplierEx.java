/*
 * Supplies a value of type R and may throw a checked exception of type E.
 */
package com.evbetia.player.util.function;

public interface SupplierEx<R, E extends Throwable> {
  R get() throws E;
}
