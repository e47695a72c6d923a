package com.evbetia.player.platform.impl.ui.view.opengl;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the bytes held by live GL textures and buffers, keyed by kind and handle.
 */
public class AllocationTracker {

    private final Map<String, Long> allocations = new HashMap<>();

    synchronized void allocated(String kind, int handle, long size) {
        allocations.put(kind + handle, size);
    }

    synchronized void released(String kind, int handle) {
        allocations.remove(kind + handle);
    }

    /**
     * Forgets every allocation, e.g. when a new GL context has dropped the old handles.
     */
    public synchronized void clearAll() {
        allocations.clear();
    }

    public synchronized long getAllocationsSize() {
        long size = 0;
        for (Long s : allocations.values()) {
            size += s;
        }
        return size;
    }
}
