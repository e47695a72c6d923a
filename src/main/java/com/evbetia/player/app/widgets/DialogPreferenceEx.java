/*
 * Routes a dialog preference's persisted reads through an AndroidPropertyStore built over the
 * preference manager's SharedPreferences; writes still use the base class's persist methods. The
 * store is created when the preference is attached to a hierarchy. Every getPersisted override
 * therefore needs attachment first, because before it properties is null.
 */
package com.evbetia.player.app.widgets;

import android.content.Context;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.evbetia.player.app.store.AndroidPropertyStore;

public class DialogPreferenceEx extends DialogPreference {

    AndroidPropertyStore properties;

    public DialogPreferenceEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        // Created before the super call, so reads made during the base class's attach, such as
        // loading the initial value, already find the store.
        properties = new AndroidPropertyStore(preferenceManager.getSharedPreferences());
        super.onAttachedToHierarchy(preferenceManager);
    }

    @Override
    protected boolean getPersistedBoolean(boolean defaultReturnValue) {
        return properties.getBoolean(getKey(), defaultReturnValue);
    }

    @Override
    protected int getPersistedInt(int defaultReturnValue) {
        return properties.getInt(getKey(), defaultReturnValue);
    }

    @Override
    protected float getPersistedFloat(float defaultReturnValue) {
        return properties.getFloat(getKey(), defaultReturnValue);
    }

    @Override
    protected long getPersistedLong(long defaultReturnValue) {
        return properties.getLong(getKey(), defaultReturnValue);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        return properties.getString(getKey(), defaultReturnValue);
    }
}
