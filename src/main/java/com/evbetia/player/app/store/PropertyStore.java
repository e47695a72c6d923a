/*
 * Implements IPropertyStore over a caller-supplied map whose values may be typed objects or
 * strings. A typed getter takes a matching object directly; otherwise it parses a string and
 * writes the parsed value back into the map, so later reads skip parsing. An empty string or a
 * missing or unrelated value gives the default, while unparsable text throws a RuntimeException
 * that names the key. String sets are stored as one comma-joined string and parsed back through a
 * cache guarded by parsedSets.
 */
package com.evbetia.player.app.store;

import com.evbetia.player.util.Pair;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class PropertyStore implements IPropertyStore {


    /**
     * Used both to join and to split string sets. String.split treats it as a regex, and a set
     * element must not contain it.
     */
    public static final String SET_SEPARATOR = ",";
    /**
     * Held by reference, not copied, so changes made here show in the caller's map and changes
     * there show here. The getters also write parsed values into it.
     */
    protected Map<String, Object> preferences;
    /**
     * Maps each key to its last raw string and the set parsed from it. It also serves as the lock
     * for set reads and writes.
     */
    Map<String, Pair<String, Set<String>>> parsedSets = new HashMap<>();

    public PropertyStore(Map<String, Object> preferences) {
        this.preferences = preferences;
    }

    @Override
    public String getString(String key, String defaultValue)
    {
        final Object val = preferences.get(key);
        return val != null ? val.toString() : defaultValue;
    }

    @Override
    public String getString(String key) {return getString(key, null);}

    @Override
    public Set<String> getStringSet(String key, Set<String> defVal) {
        // Holding the lock keeps the cache check and update atomic with respect to other set reads
        // and to putStringSet.
        synchronized (parsedSets) {

            final String val = getString(key, null);
            if (!StringUtils.isEmpty(val)) {
                Pair<String, Set<String>> tmp = parsedSets.get(key);
                // A cache hit returns the very same set instance, so callers share it for as long
                // as the raw string is unchanged.
                if (tmp != null && val.equals(tmp.first))
                    return tmp.second;
                // For example, "a,,b," splits to ["a","","b"] because trailing empties are
                // dropped; the empty token is skipped, and the result is the ordered set {a, b}.
                String[] tokens = val.split(SET_SEPARATOR);
                if (tokens != null && tokens.length > 0) {
                    final LinkedHashSet<String> parsedSet = new LinkedHashSet<>(tokens.length);
                    defVal = parsedSet;
                    for (String token : tokens)
                        if (!StringUtils.isEmpty(token))
                            parsedSet.add(token);
                }
                parsedSets.put(key, Pair.create(val, defVal));

            }
            return defVal;
        }

    }


    @Override
    public void putStringSet(String key, Set<String> set) {
        // A null or empty set removes the key instead of storing an empty string.
        if (set != null && !set.isEmpty()) {
            // Each element gets a trailing separator, so {a, b} becomes "a,b,", which getStringSet
            // reads back as {a, b}.
            StringBuilder sb = new StringBuilder();
            for (String token : set)
                sb.append(token).append(SET_SEPARATOR);
            synchronized (parsedSets) {
                putString(key, sb.toString());
            }
        } else synchronized (parsedSets) {
            remove(key);
        }
    }

    /**
     * Boolean.parseBoolean never throws. Only "true", in any letter case, gives true, so "yes" is
     * stored and returned as false.
     */
    @Override
    public Boolean getBoolean(String key, Boolean defaultVal) {
        final Object val = preferences.get(key);
        if (val instanceof Boolean) return (Boolean) val;
        else if (val instanceof String) {
            if (((String) val).isEmpty()) return defaultVal;
            else try {
                final Boolean typedVal = Boolean.parseBoolean((String) val);
                preferences.put(key, typedVal);
                return typedVal;
            } catch (RuntimeException ex) {
                throw new RuntimeException("expected boolean value for property '" + key + "'", ex);
            }

        } else return defaultVal;
    }

    /**
     * Any Number is truncated by longValue, so a Float 2.7 gives 2. A string is parsed once, and
     * the Long is written back.
     */
    @Override
    public Long getLong(String key, Long defaultVal) {
        final Object val = preferences.get(key);
        if (val instanceof Number) return ((Number) val).longValue();
        else if (val instanceof String) {
            if (((String) val).isEmpty()) return defaultVal;
            else try {
                final Long typedVal = Long.parseLong((String) val);
                preferences.put(key, typedVal);
                return typedVal;
            } catch (RuntimeException ex) {
                throw new RuntimeException("expected long value for property '" + key + "'", ex);
            }

        } else return defaultVal;
    }
    /**
     * A non-Integer Number, or a string, is range-checked as a long first, so 3000000000 throws
     * instead of wrapping. For a string, the range error is caught below and rethrown as "expected
     * int value".
     */
    @Override
    public Integer getInt(String key, Integer defaultVal) {
        final Object val = preferences.get(key);
        if (val instanceof Integer) return ((Integer) val).intValue();
        else if (val instanceof Number) {
            long longVal = ((Number) val).longValue();
            if (longVal > Integer.MAX_VALUE || longVal < Integer.MIN_VALUE)
                throw new RuntimeException("int value out of limits for property '" + key + "'");
            else return (int) longVal;
        } else if (val instanceof String) {
            if (((String) val).isEmpty()) return defaultVal;
            else try {
                Long longVal = Long.parseLong((String) val);
                if (longVal > Integer.MAX_VALUE || longVal < Integer.MIN_VALUE)
                    throw new RuntimeException("int value out of limits for property '" + key + "'");
                final Integer typedVal = longVal.intValue();
                preferences.put(key, typedVal);
                return typedVal;
            } catch (RuntimeException ex) {
                throw new RuntimeException("expected int value for property '" + key + "'", ex);
            }

        } else return defaultVal;
    }

    /**
     * A Long must survive a float round trip exactly, so 16777217 fails; an Integer or another
     * Number converts directly with floatValue.
     */
    @Override
    public Float getFloat(String key, Float defaultVal) {
        final Object val = preferences.get(key);
        if (val instanceof Float) return ((Float) val).floatValue();
        else if (val instanceof Long) {
            long longVal = ((Long) val).longValue();
            float typedVal = ((Long) val).floatValue();
            if (Float.isNaN(typedVal) || (long) typedVal != longVal)
                throw new RuntimeException("float value out of limits for property '" + key + "'");
            return typedVal;
        } else if (val instanceof Integer) {
            return ((Integer) val).floatValue();
        } else if (val instanceof Number) {
            return ((Number) val).floatValue();
        } else if (val instanceof String) {
            if (((String) val).isEmpty()) return defaultVal;
            else try {
                final Float typedVal = Float.parseFloat((String) val);
                // Text such as "NaN" or "Infinity" parses but is refused, and ends in the same
                // wrapped exception as bad text.
                if (typedVal.isNaN() || typedVal.isInfinite())
                    throw new NumberFormatException("float value out of limits");
                preferences.put(key, typedVal);
                return typedVal;
            } catch (RuntimeException ex) {
                throw new RuntimeException("expected float value for property '" + key + "'", ex);
            }

        } else return defaultVal;
    }

    @Override
    public boolean contains(String key) { return preferences.containsKey(key);
    }

    @Override
    public void putString(String key, String val) {
        if (val != null) put(key, val);
        else remove(key);
    }

    @Override
    public void putLong(String key, long val) {
        put(key, val);
    }

    @Override
    public void putInt(String key, int val) { put(key, val);
    }

    @Override
    public void putFloat(String key, float val) {
        put(key, val);
    }

    @Override
    public void putBoolean(String key, boolean val) {
        put(key, val);
    }

    /**
     * Shared write path for the typed setters. A null value removes the key, so this method never
     * stores a null.
     */
    public void put (String key, Object val)
    {
        if (val != null)
            preferences.put(key, val);
        else
            preferences.remove(key);
    }

    @Override
    public Object get(String key) {
        return preferences.get(key);
    }

    @Override
    public void remove(String key) {
       preferences.remove(key);
    }

    /**
     * Returns a copy, so changing the returned map leaves the store as it is.
     */
    @Override
    public Map<String,?> getAll() {
        return new HashMap<>(preferences);
    }

    public boolean isEmpty() {
        return preferences.isEmpty();
    }
}
