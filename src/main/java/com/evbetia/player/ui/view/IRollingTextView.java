/*
 * Marker interface with no members; implementing it adds no behaviour.
 */
package com.evbetia.player.ui.view;

public interface IRollingTextView {

}
