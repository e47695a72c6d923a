package com.evbetia.player.util;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of classes by key, e.g. the model class for a JSON type name. Lookup is by exact key.
 */
public class ClassFactory<K, T> {
    private final Map<K, Class<? extends T>> classes = new ConcurrentHashMap<K, Class<? extends T>>();

    /**
     * A later registration under the same key replaces the earlier one.
     */
    public void registerClass(K key, Class<? extends T> cls) {
        classes.put(key, cls);
    }

    /**
     * For classes whose generic type can't be written as Class&lt;? extends T&gt;, e.g. subclasses
     * of a raw type. The caller vouches that cls is a T.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void registerRawClass(K key, Class cls) {
        classes.put(key, (Class<? extends T>) cls);
    }

    /**
     * Null when nothing is registered under key (or key is null).
     */
    public Class<? extends T> getClassBy(K key) {
        return key != null ? classes.get(key) : null;
    }

    /**
     * Unmodifiable live view of all registrations.
     */
    public Map<K, Class<? extends T>> getAll() {
        return Collections.unmodifiableMap(classes);
    }
}
