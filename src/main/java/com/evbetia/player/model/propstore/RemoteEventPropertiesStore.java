/*
 * Keeps the latest remote event's properties and applies them to every registered screen property
 * tree. Each event is serialized to JSON in the content cache under one fixed key. A tree
 * registered later through setScreenProperties reads that cached event back and receives it too.
 * Map events overwrite single keys, subject to a gate on existing keys and two shared-store
 * preferences, while JsonObject events are merged into each tree with addJson. clearCache drops
 * both the registered trees and the cached event, and the constructor calls it, so a new store
 * starts empty.
 */
package com.evbetia.player.model.propstore;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.script.ValueNode;
import com.evbetia.player.model.script.ValueTree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class RemoteEventPropertiesStore {

    private final static String REMOTE_EVENT_PROPERTIES_KEY = "REMOTE_EVENT_PROPERTIES_KEY";

    /**
     * Trees are appended without a duplicate check, so a tree added twice is updated twice per
     * event.
     */
    private final List<ValueTree> screenProperties = new ArrayList<>();
    private final IContentCacheManager cacheManager;
    private final ILogger logger;
    private final SharedStore sharedStore;
    private final Gson gson = new Gson();

    public RemoteEventPropertiesStore(IContentCacheManager cacheManager, ILogger logger, SharedStore sharedStore) {
        this.cacheManager = cacheManager;
        this.logger = logger;
        this.sharedStore = sharedStore;

        clearCache();
    }

    public void clearCache() {
        logger.info(this, "clearCache");
        screenProperties.clear();
        cacheManager.remove(REMOTE_EVENT_PROPERTIES_KEY);
    }

    public void onRemoteEventReceived(Map<String, String> eventProperties) {
        logger.info(this, "onRemoteEventReceived screenProperties.size() = " + screenProperties.size());

        // The event is cached before it is applied, so trees registered afterwards can still pick
        // it up; every event is stored under the same key.
        cacheManager.store(REMOTE_EVENT_PROPERTIES_KEY, gson.toJson(eventProperties));
        if (screenProperties.size() > 0) {
            for (ValueTree valueTree : screenProperties) {
                overrideProperties(valueTree, eventProperties);
            }
        }
    }

    public void onRemoteEventReceived(JsonObject eventProperties) {
        logger.info(this, "onRemoteEventReceived screenProperties.size() = " + screenProperties.size());

        // A JsonObject event is cached as well, but when a later tree reads it back through
        // getEventProperties, it is applied key by key through overrideProperties rather than
        // merged with addJson.
        cacheManager.store(REMOTE_EVENT_PROPERTIES_KEY, gson.toJson(eventProperties));
        if (screenProperties.size() > 0) {
            for (ValueTree valueTree : screenProperties) {
                addProperties(valueTree, eventProperties);
            }
        }
    }

    public void setScreenProperties(ValueTree screenProperties) {
        logger.info(this, "setScreenProperties");
        this.screenProperties.add(screenProperties);

        // Yields an empty map when nothing is cached, and overrideProperties still marks the tree
        // dirty and commits it in that case.
        Map<String, String> eventProperties = getEventProperties();
        overrideProperties(screenProperties, eventProperties);
    }

    public List<ValueTree> getScreenProperties() {
        return this.screenProperties;
    }

    private Map<String, String> getEventProperties() {

        String s = cacheManager.getCachedString(REMOTE_EVENT_PROPERTIES_KEY);
        // A null or empty cached string returns an empty map.
        if (!StringUtils.isEmpty(s)) {
            JsonObject json = gson.fromJson(s, JsonObject.class);
            Map<String, String> result = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                JsonElement value = entry.getValue();
                // Primitive values become their string form, so 5 becomes "5". Objects, arrays and
                // JSON null become their JSON text, so {"a":1} becomes "{\"a\":1}" and null
                // becomes "null".
                result.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
            return result;
        }

        return new HashMap<>();
    }

    private void overrideProperties(ValueTree tree, Map<String, String> propertiesToOverride) {
        tree.lockWrite();
        try {
            Iterator<String> iterator = propertiesToOverride.keySet().iterator();
            String key;
            while (iterator.hasNext()) {
                key = iterator.next();
                // A key is applied only if the tree already has it or if either shared-store
                // preference is enabled; any other key is skipped. Applied values are always
                // stored as strings.
                if (
                    tree.hasChild(key)
                    || sharedStore.getPrefWebServerUseLocalPropertiesDefaultEnabled()
                    || sharedStore.getPrefThermometerEventsEnabled()
                ) {
                    String value = propertiesToOverride.get(key);
                    tree.setChild(key, new ValueNode(value));
                    logger.info(this, "Overriding property: " + key + " with value " + value);
                }
            }
        } finally {
            tree.unlockWrite();
        }
        // The tree is marked dirty and committed after the lock is released, even when no key was
        // applied.
        tree.setDirty(true);
        tree.commitChanges();
    }

    private void addProperties(ValueTree tree, JsonObject json) {
        tree.lockWrite();
        try {
            // The whole event object is merged with no per-key gate, unlike the map path.
            tree.addJson(json);
        } finally {
            tree.unlockWrite();
        }
        tree.setDirty(true);
        tree.commitChanges();
    }
}
