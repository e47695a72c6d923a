/*
 * Contract for anything that accepts an integer width and height.
 */
package com.evbetia.player.ui.view;

public interface ISizeable {

    void setSize(int width, int height);
}
