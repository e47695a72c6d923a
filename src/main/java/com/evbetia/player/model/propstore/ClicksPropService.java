/*
 * Exposes aggregated click counts to scripts as a value tree registered under "CLICKS" that
 * decides what to fetch from the names scripts ask for. Every lookup on the tree registers the
 * requested name. A new name rebuilds the request URL from all registered names and replaces the
 * periodic HTTP update handler. Each successful response is parsed as a JSON object and written
 * into the tree, and names that have not been loaded yet read as 0.
 */
package com.evbetia.player.model.propstore;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.script.ValueNode;
import com.evbetia.player.model.script.ValueTree;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.UpdateException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ClicksPropService extends ModelElement<ClicksPropService> {

    private final String screenKey;
    /**
     * A TreeSet keeps the names unique and sorted, so a given set of names always yields the same
     * URL and therefore the same cache name.
     */
    private final Set<String> aggregateClicksNames = new TreeSet<>();
    private final IAppContext appContext;

    private class ClicksUpdateHandler extends HttpUpdateHandler<ClicksPropService> {

        public ClicksUpdateHandler(ClicksPropService owner, String url, String cacheName) {
            super(owner, url, cacheName);
        }

        @Override
        protected void onLoadSuccess(String content) throws UpdateException {
            try {
                // Error suppression on the tree is switched off for a load that parses, and
                // switched back on after a failure has been dispatched.
                properties.setSupressErrors(false);
                JsonParser parser = new JsonParser();
                JsonElement rootLevel = parser.parse(content);
                setData(rootLevel.getAsJsonObject());
            } catch (Exception e) {
                dispatchFailure("Click counts fetching has failed", e);
                properties.setSupressErrors(true);
            }
        }

    }


    public ClicksPropService(IAppContext appContext, String screenKey, Map<String, ValueTree> props) {
        super();
        this.appContext = appContext;
        this.screenKey = screenKey;
        // All field initializers, including the anonymous tree at the end of the class, run before
        // this constructor body, so properties is already non-null here.
        props.put("CLICKS", properties);
    }

    public void addAggregateClicksName(String name) {
        // Every getChild and hasChild call lands here, so known names must return early; otherwise
        // each lookup would restart the poller.
        if (aggregateClicksNames.contains(name)) {
            return;
        }
        aggregateClicksNames.add(name);

        String url = buildUrl();
        // The previous handler is deactivated and terminated before it is replaced, so polls for
        // the old URL stop.
        if (getUpdateHandler() != null) {
            getUpdateHandler().deactivateUpdate();
            getUpdateHandler().terminate();
        }
        // The cache name is derived from the full URL, so each distinct set of names gets its own
        // cache entry.
        setUpdateHandler(new ClicksUpdateHandler(this, url, "clicks." + HttpBinaryUpdateHandler.createCacheName(url) + ".json"));
        setUpdateInterval(appContext.getSharedStore().getTotalClicksUpdateInterval());
        activateUpdate();
    }

    private String buildUrl() {

        StringBuilder result = new StringBuilder(appContext.getAnalyticsServerUrl());
        result.append("/api/aggregatedClicks");
        result.append("?screenKey=").append(screenKey);

        // Names are appended in sorted order, so screen key K with names "x" and "a b" gives
        // ?screenKey=K&aggregateNames=a+b&aggregateNames=x.
        for (String name : aggregateClicksNames) {
            try {
                result.append("&aggregateNames=").append(URLEncoder.encode(name, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }
        }
        return result.toString();
    }

    private void setData(JsonObject json) throws Exception {
        // The JSON is written under the write lock, and changes are committed only after the lock
        // is released.
        properties.lockWrite();
        try {
            properties.setJson(json);
        } finally {
            properties.unlockWrite();
        }
        properties.commitChanges();
    }

    private final ValueTree properties = new ValueTree() {

        // Registers the name first (which may replace the update handler), then returns the loaded
        // node or creates and stores a node holding 0 until data arrives.
        public ValueNode getChild(String name) {
            addAggregateClicksName(name);
            ValueNode result = super.getChild(name);
            if (result != null) {
                return result;
            }

            result = new ValueNode();
            result.setValue(0);
            setChild(name, result);

            return result;
        }

        @Override
        public boolean hasChild(String name) {
            // Reports every name as present, so scripts never treat a click name as missing.
            addAggregateClicksName(name);
            return true;
        }

    };
}
