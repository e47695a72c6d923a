/*
 * Lets a preference accept a listener to call when its dialog closes.
 */
package com.evbetia.player.app.widgets;

import android.preference.Preference;

public interface IDialogClosablePreference {
    void setOnDialogCloseListener(Preference.OnPreferenceClickListener listener);
}
