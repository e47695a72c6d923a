/*
 * An EditTextPreference that can also read a value stored as a long and present it as text.
 */
package com.evbetia.player.app.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class EditTextAllowLongPreference extends EditTextPreference {

    public EditTextAllowLongPreference(Context context, AttributeSet attrs,
                                       int defStyle) {
        super(context, attrs, defStyle);
    }

    public EditTextAllowLongPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextAllowLongPreference(Context context) {
        super(context);
    }

    // Falls back to a value stored as long when the stored value is not a string
    @Override
    protected String getPersistedString(String defaultReturnValue) {

        // When the preference does not persist, the default is returned unchanged.
        if (!shouldPersist()) {
            return defaultReturnValue;
        }
        SharedPreferences sp = getPreferenceManager().getSharedPreferences();
        try {
            return sp.getString(getKey(), defaultReturnValue);
        } catch (ClassCastException ex2) {
            // The string default is parsed as the long fallback; a null or non-numeric default
            // gives 0, e.g. "30" falls back to 30.
            long value = 0;
            if (defaultReturnValue != null) {
                try {
                    value = Long.valueOf(defaultReturnValue);
                } catch (NumberFormatException e) {
                }
            }
            value = sp.getLong(getKey(), value);

            // The stored long is returned as decimal text, e.g. 3600L gives "3600".
            return String.valueOf(value);
        }
    }
}
