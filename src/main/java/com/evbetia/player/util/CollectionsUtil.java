package com.evbetia.player.util;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

/**
 * Collection shortcuts; the work is done by Guava.
 */
public class CollectionsUtil {

    public static <T> ArrayList<T> newArrayList() {
        return Lists.newArrayList();
    }

    public static <K, V> HashMap<K, V> newHashMap() {
        return Maps.newHashMap();
    }

    /**
     * Sized so that expectedSize entries fit without rehashing.
     */
    public static <K, V> HashMap<K, V> newHashMap(int expectedSize) {
        return Maps.newHashMapWithExpectedSize(expectedSize);
    }

    /**
     * Null counts as empty.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Unmodifiable set keeping the order of the elements; duplicates are dropped.
     */
    @SafeVarargs
    public static <T> Set<T> immutableSet(T... elements) {
        return ImmutableSet.copyOf(elements);
    }
}
