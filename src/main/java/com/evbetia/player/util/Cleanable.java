package com.evbetia.player.util;

/**
 * An object that holds references it can drop once its work is done.
 */
public interface Cleanable {
    void clean();
}
