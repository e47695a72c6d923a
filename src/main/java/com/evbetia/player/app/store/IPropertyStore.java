/*
 * Defines a key-value property store. Its typed getters fall back to a caller-supplied default,
 * and its typed setters write single keys. AndroidPropertyStore and PropertyStore implement it.
 */
package com.evbetia.player.app.store;

import java.util.Map;
import java.util.Set;

public interface IPropertyStore {
    boolean contains(String key);

    String getString(String key, String defValue);

    String getString(String key);

    Set<String> getStringSet(String key, Set<String> defValue);

    Long getLong(String key, Long defaultVal);

    Integer getInt(String key, Integer defaultVal);

    Float getFloat(String key, Float defaultVal);

    Boolean getBoolean(String key, Boolean defaultVal);

    void putString(String key, String val);

    void putStringSet(String key, Set<String> val);

    void putLong(String key, long val);

    void putInt(String key, int val);

    void putFloat(String key, float val);

    void putBoolean(String key, boolean val);

    void remove(String key);

    Map<String, ?> getAll();

    /**
     * Untyped read; both implementations return null for an absent key.
     */
    Object get(String key);

}
