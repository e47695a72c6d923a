/*
 * Enumerates four directions: up, down, left and right.
 */
package com.evbetia.player.model.widget.base;

public enum DirectionType {
    UP,
    DOWN,
    LEFT,
    RIGHT
}
