/*
 * Holds properties in the map given to PropertyStore and, when persistent, mirrors them to the
 * content-cache entry cacheName. The constructor reads that entry once, and every put, remove,
 * putAll and assign changes the map and then rewrites the whole map as JSON. Non-persistent stores
 * never touch the cache.
 */
package com.evbetia.player.app.store;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.util.Strings;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;

/**
 * In-memory properties of a screen or widget, optionally kept in the content cache (as JSON under
 * the cache name) so they survive a restart. Every change is written through.
 */
public class VolatileStore extends PropertyStore {

    final IAppContext appContext;
    final String cacheName;
    final boolean persistent;

    public VolatileStore(IAppContext appContext, String cacheName, boolean persistent) {
        super(new ConcurrentHashMap<String, Object>());
        this.appContext = appContext;
        this.cacheName = cacheName;
        this.persistent = persistent;
        if (persistent) {
            load();
        }
    }

    private void load() {
        IContentCacheManager cache = appContext.getCacheManager();
        // The read lock is released in the finally block, so a failed read never leaves it held.
        cache.lockRead(cacheName);
        try {
            File file = cache.getCachedFileIfExists(cacheName);
            if (file != null) {
                Map<String, Object> values = Strings.GSON.fromJson(FileUtils.readFileToString(file, "UTF-8"),
                        new TypeToken<Map<String, Object>>() {}.getType());
                // Gson returns null for an empty file; the store then starts empty.
                if (values != null) {
                    preferences.putAll(values);
                }
            }
        } catch (Exception e) {
            // An unreadable file or bad JSON is only logged, and the constructor still completes
            // with whatever the map holds.
            appContext.getLogger().warn(this, "cannot load volatile store " + cacheName, e);
        } finally {
            cache.unlockRead(cacheName);
        }
    }

    private void save() {
        if (persistent) {
            appContext.getCacheManager().store(cacheName, Strings.GSON.toJson(preferences));
        }
    }

    @Override
    public void put(String key, Object val) {
        // The map changes before save, so the written JSON already contains the new value.
        super.put(key, val);
        save();
    }

    @Override
    public void remove(String key) {
        super.remove(key);
        save();
    }

    public long getLong(String key, long defaultVal) {
        // Boxing the default selects the Long overload; passing the primitive would resolve to
        // this same method and recurse forever.
        return getLong(key, Long.valueOf(defaultVal));
    }

    /**
     * Adds the values, keeping the other keys.
     */
    public void putAll(Map<String, Long> values) {
        preferences.putAll(values);
        save();
    }

    /**
     * Replaces all values with the given ones.
     */
    public void assign(Map<String, Long> values) {
        // Saved once after both steps, so the cache never holds the cleared map.
        preferences.clear();
        preferences.putAll(values);
        save();
    }
}
