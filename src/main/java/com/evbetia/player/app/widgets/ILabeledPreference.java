/*
 * Supplies a short text form of a preference's current value.
 */
package com.evbetia.player.app.widgets;

public interface ILabeledPreference {
    String getValueLabel();
}
