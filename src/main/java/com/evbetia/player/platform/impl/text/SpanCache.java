/*
 * Stores span query results keyed by start offset, then end offset, then span class, using nested
 * sparse arrays and a small map. get returns null when any level is missing, and put overwrites
 * any earlier array for the same key. Entries are never removed here, so results last until the
 * owner drops the whole cache.
 */
package com.evbetia.player.platform.impl.text;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

public class SpanCache {

    SparseArray<SparseArray<Map<Class<?>, Object>>> queryCache = new SparseArray<SparseArray<Map<Class<?>, Object>>>();

    public<T> void put(int start, int end, Class<T> type, T[] result) {
        SparseArray<Map<Class<?>, Object>> fromCache = queryCache.get(start);
        if(fromCache == null) {
            fromCache = new SparseArray<Map<Class<?>, Object>>(10);
            queryCache.put(start, fromCache);
        }
        Map<Class<?>, Object> fromCache2 = fromCache.get(end);
        if(fromCache2 == null) {
            fromCache2 = new HashMap<Class<?>, Object>(5);
            fromCache.put(end, fromCache2);
        }
        fromCache2.put(type, result);
    }

    public<T> T[] get(int start, int end, Class<T> type) {
        SparseArray<Map<Class<?>,Object>> fromCache = queryCache.get(start);
        if(fromCache != null) {
            Map<Class<?>, Object> fromCache2 = fromCache.get(end);
            if(fromCache2 != null) {
                return (T[])fromCache2.get(type);
            }
        }
        return null;
    }
}
