/*
 * Adapts Android SharedPreferences to IPropertyStore with lenient typed reads. Each getter first
 * asks SharedPreferences for the requested type. When the stored value has another type, the
 * getter catches the ClassCastException and converts the value from its string form or from
 * another numeric type. A value that can't be converted gives the caller's default and logs a
 * warning. Parsed strings are cached per key in parsedValues together with their raw text, so
 * repeat reads skip parsing. Every write goes through its own editor and is committed
 * synchronously.
 */
package com.evbetia.player.app.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.util.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class AndroidPropertyStore implements IPropertyStore {

    /**
     * Maps each key to its raw string and the value parsed from it. An entry is reused only while
     * the stored string is unchanged and the cached value has the requested type. For example,
     * after getInt parses "42", a later getInt returns 42 directly, while getLong on the same key
     * parses again and replaces the entry with a Long.
     */
    Map<String, Pair<String, Object>> parsedValues = new HashMap<>();

    /**
     * Name of the preferences file. It stays null when the store is built from an existing
     * SharedPreferences object, and then reload changes nothing.
     */
    String name;
    Context context;
    SharedPreferences preferences;

    /**
     * Opens the named preferences through reload, so the store can be read as soon as it is built.
     */
    public AndroidPropertyStore(Context context, String name) {
        this.name = name;
        this.context = context;
        reload();
    }


    /**
     * Wraps the given preferences directly; name and context stay null.
     */
    public AndroidPropertyStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    private void putParsed(String key, String raw, Object val) {
        parsedValues.put(key, new Pair<>(raw, val));
    }

    /**
     * A value stored under another type, such as a Long 5, makes SharedPreferences.getString throw
     * ClassCastException. The value is then read untyped from getAll and returned through
     * toString, giving "5".
     */
    @Override
    public String getString(String key, String defValue) {
        try {
            return preferences.getString(key, defValue);
        } catch (ClassCastException ex) {
            final Object val = preferences.getAll().get(key);
            logWarn("converting object to string for " + key + "->" + val);
            return val.toString();
        }

    }


    @Override
    public String getString(String key) {return getString(key, null);}

    /**
     * A key that holds a single string instead of a set comes back as a one-element set, and the
     * string is not split. If that fallback finds no string, the result is an empty set, not
     * defValue.
     */
    @Override
    public Set<String> getStringSet(String key, Set<String> defValue) {
        try {
            return preferences.getStringSet(key, defValue);
        } catch (ClassCastException ex) {
            Set<String> values = new HashSet<>();
            final String val = getString(key);
            if (val != null)
                values.add(val);
            return values;
        }
    }

    /**
     * Long.MIN_VALUE marks "no value" in every branch, so both a missing key and a stored
     * Long.MIN_VALUE return defaultValue.
     */
    @Override
    public Long getLong(String key, Long defaultValue) {
        long typedVal = Long.MIN_VALUE;
        try {
            typedVal = preferences.getLong(key, Long.MIN_VALUE);
        } catch (ClassCastException ex) {
            // Reached when the key holds something other than a long. The string attempt comes
            // first; a non-string value makes getString throw again, which leads into the numeric
            // branch below.
            try {
                final String stringVal = preferences.getString(key, null);
                Pair<String, Object> tmp = parsedValues.get(key);
                // The identity check is a shortcut before the equals test, and StringUtils.equals
                // also matches two nulls. The cached entry is used only if it holds a Long.
                if (tmp != null && (tmp.first == stringVal || StringUtils.equals(tmp.first, stringVal))) {
                    if (tmp.second.getClass().equals(Long.class)) return (Long) tmp.second;
                }

                try {
                    // A failed parse, such as "12a", falls back to the default and is not cached,
                    // so it is parsed again on every call.
                    typedVal = Long.parseLong(stringVal);
                    putParsed(key, stringVal, typedVal);
                } catch (Exception e) {
                    logWarn("can't retrieve expected long value from " + key + "->" + stringVal);
                    typedVal = Long.MIN_VALUE;
                }
            } catch (ClassCastException cex) {
                final Object val = preferences.getAll().get(key);
                if (isLogTrace()) logTrace("converting to long for " + key + "->" + val);
                // An Integer widens exactly; for example, 7 becomes 7L.
                if (val instanceof Integer) typedVal = (Integer) val;
                else if (val instanceof Float) {
                    // For example, 3.0f becomes 3, while 2.5f fails the comparison and yields
                    // defaultValue.
                    Float floatVal = (Float) val;
                    //trying to cast to long only if it's whole number
                    if (floatVal.longValue() == floatVal)
                        typedVal = floatVal.longValue();
                    else {
                        typedVal = Long.MIN_VALUE;
                        logWarn("can't retrieve expected long value from " + key + "->" + val);
                    }
                } else {
                    typedVal = Long.MIN_VALUE;
                    logWarn("can't retrieve expected long value from " + key + "->" + val);
                }
            }
        }
        return (typedVal == Long.MIN_VALUE) ? defaultValue : Long.valueOf(typedVal);

    }

    /**
     * Follows the same layout as getLong, with Integer.MIN_VALUE as the no-value marker. The
     * string path caches an Integer, and the numeric fallback accepts a Long or Float only when it
     * fits an int exactly.
     */
    @Override
    public Integer getInt(String key, Integer defaultValue) {

        int typedVal = Integer.MIN_VALUE;

        try {
            typedVal = preferences.getInt(key, Integer.MIN_VALUE);
        } catch (ClassCastException ex) {

            try {
                final String stringVal = preferences.getString(key, null);
                Pair<String, Object> tmp = parsedValues.get(key);
                if (tmp != null && (tmp.first == stringVal || StringUtils.equals(tmp.first, stringVal))) {
                    if (tmp.second.getClass().equals(Integer.class)) return (Integer) tmp.second;
                }

                try {
                    typedVal = Integer.parseInt(stringVal);
                    if (isLogTrace()) logTrace("converting to int for " + key + "->" + stringVal);

                    putParsed(key, stringVal, typedVal);
                } catch (Exception e) {
                    logWarn("can't retrieve expected int value from " + key + "->" + stringVal);
                    typedVal = Integer.MIN_VALUE;
                }
            } catch (ClassCastException cex) {

                final Object val = preferences.getAll().get(key);
                if (isLogTrace()) logTrace("converting to long for " + key + "->" + val);

                if (val instanceof Long) {
                    Long longVal = (Long) val;
                    // Narrowing and then comparing back detects overflow: 5000000000L narrows to
                    // 705032704, which differs, so the default is returned.
                    typedVal = longVal.intValue();
                    //trying to cast to int only if it's whole number
                    if (typedVal != longVal) {
                        typedVal = Integer.MIN_VALUE;
                        logWarn("can't retrieve expected long value from " + key + "->" + val);
                    }

                } else if (val instanceof Float) {
                    // For example, 2.5f narrows to 2, which compares unequal to 2.5 and is
                    // rejected, while 4.0f becomes 4.
                    Float floatVal = (Float) val;
                    //trying to cast to int only if it's whole number
                    if (floatVal.intValue() == floatVal) {
                        typedVal = floatVal.intValue();
                        //trying to cast to int only if it's whole number
                        if (floatVal != typedVal) {
                            typedVal = Integer.MIN_VALUE;
                            logWarn("can't retrieve expected int value from " + key + "->" + val);
                        }
                    } else {
                        typedVal = Integer.MIN_VALUE;
                        logWarn("can't retrieve expected int value from " + key + "->" + val);
                    }
                } else {
                    typedVal = Integer.MIN_VALUE;
                    logWarn("can't retrieve expected int value from " + key + "->" + val);
                }
            }
        }

        return (typedVal == Integer.MIN_VALUE) ? defaultValue : Integer.valueOf(typedVal);
    }

    /**
     * Float.MIN_VALUE, the smallest positive float, is the no-value marker here, so a stored value
     * equal to it also gives defaultValue.
     */
    @Override
    public Float getFloat(String key, Float defaultValue) {
        float typedVal = Float.MIN_VALUE;
        try {
            typedVal = preferences.getFloat(key, Float.MIN_VALUE);
        } catch (ClassCastException ex) {
            try {
                final String stringVal = preferences.getString(key, null);

                Pair<String, Object> tmp = parsedValues.get(key);
                if (tmp != null && (tmp.first == stringVal || StringUtils.equals(tmp.first, stringVal))) {
                    if (tmp.second.getClass().equals(Float.class)) return (Float) tmp.second;
                }

                Float val = Float.NaN;
                try {
                    val = Float.parseFloat(stringVal);
                } catch (NumberFormatException ex1) {
                    // unparsable value stays NaN and is reported below
                }
                // Text such as "NaN" or "Infinity" parses without error but fails this test, so it
                // is rejected the same way as unparsable text.
                if (!val.isNaN() && !val.isInfinite()) {
                    typedVal = val;
                    putParsed(key, stringVal, typedVal);
                } else {
                    typedVal = Float.MIN_VALUE;
                    logWarn("can't retrieve expected float value from " + key + "->" + stringVal);
                }
            } catch (ClassCastException cex) {

                final Object val = preferences.getAll().get(key);
                if (isLogTrace()) logTrace("converting to long for " + key + "->" + val);

                if (val instanceof Long) {
                    Long longVal = (Long) val;
                    // The round trip back to long rejects values a float can't hold exactly. For
                    // example, 16777217 becomes 16777216.0f, which converts back to a different
                    // long, so the default is returned.
                    typedVal = longVal.floatValue();
                    //trying to cast to float only if it's whole number
                    if (Float.isNaN(typedVal) || (long) typedVal != longVal) {
                        typedVal = Float.MIN_VALUE;
                        logWarn("can't retrieve expected float value from " + key + "->" + val);
                    }

                } else if (val instanceof Integer) {
                    Integer intVal = (Integer) val;
                    // The same round-trip test applies here and rejects ints above 2^24 that a
                    // float can't represent.
                    typedVal = intVal.floatValue();
                    //trying to cast to float only if it's whole number
                    if (Float.isNaN(typedVal) || (int) typedVal != intVal) {
                        typedVal = Float.MIN_VALUE;
                        logWarn("can't retrieve expected float value from " + key + "->" + val);
                    }
                } else {
                    typedVal = Float.MIN_VALUE;
                    logWarn("can't retrieve expected int value from " + key + "->" + val);
                }
            }
        }
        return (typedVal == Float.MIN_VALUE) ? defaultValue : Float.valueOf(typedVal);
    }

    /**
     * The contains check makes the false passed to SharedPreferences irrelevant and lets a missing
     * key return defaultValue. Strings convert only when they are exactly "true" or "false", so
     * "TRUE" or "1" logs a warning and gives defaultValue.
     */
    @Override
    public Boolean getBoolean(String key, Boolean defaultValue) {
        if (preferences.contains(key))
            try {
                return preferences.getBoolean(key, false);
            } catch (ClassCastException ex) {
                try {
                    final String stringVal = preferences.getString(key, null);
                    if ("true".equals(stringVal)) return true;
                    else if ("false".equals(stringVal)) return false;
                    else logWarn("can't retrieve expected boolean value from " + key + "->" + stringVal);
                } catch (ClassCastException cex) {
                    logWarn("can't retrieve expected boolean value from " + key + "->" + preferences.getAll().get(key));

                }
            }


        return defaultValue;
    }

    @Override
    public boolean contains(String key) { return preferences.contains(key);
    }

    @Override
    public void putString(String key, String val) {
        // Each setter opens its own editor and commits one key, so a caller setting many keys pays
        // for one synchronous commit per key.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, val);
        editor.commit();
    }

    @Override
    public void putStringSet(String key, Set<String> set) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(key, set);
        editor.commit();
    }

    @Override
    public void putLong(String key, long val) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, val);
        editor.commit();
    }

    @Override
    public void putInt(String key, int val) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, val);
        editor.commit();
    }

    @Override
    public void putFloat(String key, float val) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(key, val);
        editor.commit();

    }

    @Override
    public void putBoolean(String key, boolean val) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, val);
        // commit reports whether the write succeeded; only this setter checks the result and logs
        // a failure.
        boolean result = editor.commit();
        if (!result) {
            logWarn("unable to commit value to property store ");
        }
    }

    @Override
    public void remove(String key) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.commit();
    }


    @Override
    public Map<String, ?> getAll() {
        return preferences.getAll();
    }

    /**
     * Logging goes through the shared AppContext logger, with this store as the source.
     */
    protected void logWarn(String message) {
        AppContext.logger().warn(this, message);
    }

    protected void logTrace(String message) {
        AppContext.logger().trace(this, message);
    }

    /**
     * Lets callers skip building trace strings when trace logging is off.
     */
    protected boolean isLogTrace() {
        return AppContext.logger().isTrace(this);
    }


    /**
     * Logs a warning on every hit, because the value is read from the full getAll map instead of
     * through a typed getter.
     */
    @Override
    public Object get(String key) {
        if (preferences.contains(key)) {
            logWarn("generic get performance hit - use typed methods");
            return getAll().get(key);
        } else return null;

    }

    /**
     * Fetches the named preferences again in MODE_MULTI_PROCESS mode. When there is no name, as
     * after the SharedPreferences constructor, the current preferences object is kept.
     */
    public void reload(){

        if (name != null)
            preferences = context.getSharedPreferences(this.name,
                    Context.MODE_MULTI_PROCESS);

    }
}
