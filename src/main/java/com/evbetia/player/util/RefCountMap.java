/*
 * Shares one value per key among several holders: the value is created on the first reference and
 * dropped when the last holder releases it. refs holds the counts under its own lock and decides
 * every change. entries mirrors the live values in a ConcurrentHashMap, so values, equals and
 * toString read without that lock. The onCreate and onRemove hooks run while the lock is held.
 * getReference wraps one reference in an AutoCloseable that releases it on close.
 */
package com.evbetia.player.util;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.util.function.SupplierEx;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Map which objects can be referenced multiple times
 */
public class RefCountMap<K, V> {
    /**
     * Lock-free read copy of the live values, kept in step with refs inside the refs lock.
     */
    private final Map<K, V> entries = new ConcurrentHashMap<K, V>();
    /**
     * Not thread-safe by itself, so every access is synchronized on this map.
     */
    private final Map<K, RefCount<V>> refs = new HashMap<K, RefCount<V>>();

    /**
     * The count starts at 0 and reference increments it right after creation, so a stored entry
     * always has a count of at least 1.
     */
    static class RefCount<T> {
        private int count;
        private T value;

        RefCount(T value){
            this.value = value;
        }

        int increment() {
            return ++count;
        }

        /**
         * Never goes below zero; an extra decrement is logged and returns 0.
         */
        int decrement() {
            if(count > 0) {
                return --count;
            }
            else {
                AppContext.logger().wtf(this, "can't decrement 0");
                return 0;
            }
        }
    }

    /**
     * Called from {@link #reference} to add new item
     * Can be overriden
     */
    public void onCreate(V value) {
    }

    public void onRemove(V value) {
    }

    /**
     * Get existing items
     */
    public Collection<V> values() {
        // Live view: it reflects later additions and removals and rejects changes.
        return Collections.unmodifiableCollection(entries.values());
    }

    /**
    * Add reference to item and return this item
    */
    public <R extends V, E extends Throwable> R reference(K key, SupplierEx<R, E> newItem) throws E {
        // Lookup, creation and insertion are one step under the lock, so concurrent callers for
        // the same key get the same value, and the supplier runs once for an absent key.
        synchronized(refs) {
            RefCount<V> r = refs.get(key);

            R value;
            if(r != null) {
                value =  (R)r.value;
            }
            else {
                // The supplier runs inside the lock, so a slow supplier blocks every other
                // reference and release. If it throws, nothing is stored.
                value = newItem.get();

                if(value == null) {
                    // A null from the supplier stores nothing and counts nothing.
                    return null;
                }

                onCreate(value);

                entries.put(key, value);
                r = new RefCount<V>(value);
                refs.put(key, r);
            }

            r.increment();

            return value;
        }
    }

    /**
     * Remove reference from item
     */
    public <R extends V> R release(K key, R value) {
        // Each release must match one earlier reference of the same object. For example, two
        // references and then two releases leave a count of 1 after the first release, and the
        // second removes the key from both maps and calls onRemove.
        synchronized(refs) {
            if(value == null) {
                // A null value is accepted only for a key that holds nothing, which matches a
                // reference whose supplier returned null.
                if(refs.containsKey(key)) {
                    throw new IllegalArgumentException("incorrect null value");
                }
                else {
                    return null;
                }
            }

            RefCount<V> r = refs.get(key);

            if(r == null) {
                throw new IllegalArgumentException("value not found for key " + key);
            }
            else {
                // Compared by identity, not equals, so an equal but different object is rejected.
                if(r.value == value) {
                    value = (R)r.value;
                    r.decrement();

                    if(r.count == 0) {
                        refs.remove(key);
                        entries.remove(key);

                        onRemove(value);
                    }
                }
                else {
                    throw new IllegalArgumentException("value mismatch for key " + key);
                }
            }

            return value;
        }
    }

    public <R extends V, E extends Throwable> RefCountReference<K, R> getReference(K key, SupplierEx<R, E> newItem) throws E {
        // Can be null when the supplier returns null; closing then releases a null value for an
        // absent key, which returns null.
        R newValue = reference(key, newItem);
        return new RefCountReference<K, R>(this, key, newValue);
    }

    public boolean equals(Object o) {
        if(o instanceof RefCountMap) {
            // Compares only the live values per key, not the counts.
            return entries.equals(((RefCountMap)o).entries);
        }
        else return false;
    }

    @Override
    public String toString() {
        return entries.toString();
    }

    /**
     * Holds one counted reference to one value.
     */
    public static class RefCountReference<K, V> implements Reference<V>, AutoCloseable {
        private K key;
        private V value;
        private RefCountMap<K, ? super V> map;

        private RefCountReference(RefCountMap<K, ? super V> map, K key, V value) {
            this.key = key;
            this.map = map;
            this.value = value;
        }

        public void close() {
            // Clearing map makes a second close do nothing, so the reference is released once.
            if(map != null) {
                this.map.release(key, value);
                map = null;
                value = null;
            }
        }

        public V getValue() {
            return value;
        }
    }
}
