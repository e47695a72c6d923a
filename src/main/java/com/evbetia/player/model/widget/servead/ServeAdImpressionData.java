package com.evbetia.player.model.widget.servead;

/**
 * Empty class with no fields or methods.
 */
public class ServeAdImpressionData {
}
