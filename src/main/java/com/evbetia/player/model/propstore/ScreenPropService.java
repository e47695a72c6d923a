/*
 * Keeps one named and keyed screen property set in sync with a property-store endpoint and exposes
 * it to scripts under propName. The service is active only when both the name and the key are
 * non-blank; only then does it create its cache prefix, update info and HTTP handler. Freshness is
 * tracked in ScreenPropUpdateInfo: response headers, from this service's own requests or from
 * other screen requests passed to processScreenHeaders, invalidate it. performUpdate then
 * downloads the content, commits only the update info, or loads from cache on the first run.
 * Loaded content is validated, written into the tree and stamped with update metadata. The
 * updateInfo monitor serializes header handling and updates, and after each update the tree is
 * re-registered with the remote-event store.
 */
package com.evbetia.player.model.propstore;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.script.ValueTree;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.IHttpConnHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.util.Strings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ScreenPropService extends ModelElement<ScreenPropService> {

    /**
     * Adds conditional headers to this service's own property requests and feeds their response
     * headers back into updateInfo.
     */
    class PropConnectionHandler implements IHttpConnHandler {

        @Override
        public boolean onResponse(HttpURLConnection conn) throws IOException {
            synchronized(updateInfo) {
                // The ETag is unquoted before use. The update source headers are read only when
                // Prop-Last-Updated is present, and invalidation happens if either the ETag or the
                // timestamp arrived.
                String etag = Strings.unquote(conn.getHeaderField("ETag"));
                String lastUpdated = conn.getHeaderField("Prop-Last-Updated");
                String updateSrcTs = null;
                String updateSrc = null;
                if (lastUpdated != null) {
                    updateSrcTs = conn.getHeaderField("Prop-Update-Src-Ts");
                    updateSrc = conn.getHeaderField("Prop-Update-Src");
                }
                if (lastUpdated != null || etag != null) {
                    // updated since our copy
                    updateInfo.invalidate(etag, lastUpdated, updateSrcTs, updateSrc);
                }
            }
            return false;
        }

        @Override
        public void initConnection(HttpURLConnection conn) throws IOException {
            synchronized(updateInfo) {
                // If the hash is known, If-None-Match is sent. Prop-If-Updated-Since is sent when
                // either the hash or a positive timestamp exists, so a null hash with timestamp 0
                // yields an unconditional first request.
                String etag = updateInfo.getUpdated().contentHash;
                long lastUpdate = updateInfo.getUpdated().updated;
                if (etag != null || lastUpdate > 0) {
                    if (etag != null) {
                        conn.addRequestProperty("If-None-Match", etag);
                    }
                    conn.addRequestProperty("Prop-If-Updated-Since", Long.toString(lastUpdate));
                }
            }
        }
    }

    class PropStoreUpdateHandler extends HttpUpdateHandler<ScreenPropService> {

        PropConnectionHandler propConnHandler;

        public PropStoreUpdateHandler(ScreenPropService owner, String url, String cacheName) {
            super(owner, url, cacheName);
            this.propConnHandler = new PropConnectionHandler();
            // Installing the connection handler here makes every request from this handler carry
            // the conditional headers.
            setConnHandler(propConnHandler);
        }

        @Override
        protected void onLoadSuccess(String content) throws UpdateException {
            // Declared outside the try so the catch block can inspect a response that parsed but
            // failed validation.
            JsonObject json = null;
            try {
                properties.setSupressErrors(false);
                JsonParser parser = new JsonParser();
                JsonElement rootLevel = parser.parse(content);

                json = rootLevel.getAsJsonObject();
                setData(json);
            } catch (Exception e) {
                dispatchFailure("Screen property " + ScreenPropService.this.getDisplayName() + " processing has failed", e);
                properties.setSupressErrors(true);
                // The rollback runs only when the response parsed as an object, the invalidated
                // state carries no content hash, and status is "error". An example is
                // {"status":"error"} arriving after an invalidation that had only a timestamp.
                if (json != null && updateInfo.getInvalidated() != null
                    && updateInfo.getInvalidated().contentHash == null && json.has("status")
                    && "error".equals(json.get("status").getAsString())) {
                    updateInfo.rollbackEmptyUpdate();
                }
            }
        }

        public void performUpdate() {
            if (!isActive) {
                // not active, no property name or key
                return;
            }

            // The service is initialized with 0 before the dirty flags are read when it has not
            // been initialized yet.
            boolean cacheWasLoaded = ScreenPropService.this.isInitialized();
            if (!cacheWasLoaded) {
                ScreenPropService.this.init(0);
            }

            // eventually get updated properties from server
            boolean dataDirty = updateInfo.isContentDirty();
            boolean updateInfoDirty = updateInfo.isUpdateDirty();
            // There are three outcomes. Dirty content triggers a full HTTP load. Dirty update info
            // alone is committed without a download. Neither, on the first run, loads the cached
            // content. Any other call does nothing.
            if (dataDirty || updateInfoDirty) {
                // server or cache data changed
                if (dataDirty) {
                    logInfo("property content has changed");
                    super.performUpdate();
                } else {
                    logInfo("property update info has changed");
                    commitUpdateInfo();
                }

                // Both dirty branches end by committing the tree so scripts see the changes.
                properties.commitChanges();
            } else if (!cacheWasLoaded) {
                // load from cache
                ScreenPropService.this.init(0);
                logInfo("property content: loading from cache");
                // The offline flag is set only around the cache load and cleared afterwards, so
                // later updates go to the network.
                setOfflineIfCacheAvailable(true);
                super.performUpdate();
                properties.commitChanges();
                setOfflineIfCacheAvailable(false);
            }
        }
    }

    private final ValueTree properties = new ValueTree() {
        // The tree displays as its property key.
        public String getDisplayValue() {
            return propKey;
        }
    };

    private final RemoteEventPropertiesStore remoteEventPropertiesStore;

    /**
     * When false, cachePrefix, updateInfo and updateHandler are all null, which is why every
     * public entry point checks this flag before touching updateInfo.
     */
    private final boolean isActive;

    private final String propName;
    private final String propKey;
    private final String cachePrefix;
    private final ScreenPropUpdateInfo updateInfo;
    private final PropStoreUpdateHandler updateHandler;

    public ScreenPropService(IAppContext appContext, String screenKey, String propName, String propKey,
        Map<String, ValueTree> props) {
        super(appContext);
        this.propName = propName;
        this.propKey = propKey;
        this.remoteEventPropertiesStore = appContext.getRemoteEventPropertiesStore();

        boolean hasPropName = !StringUtils.isBlank(propName);
        boolean hasPropKey = !StringUtils.isBlank(propKey);

        isActive = hasPropName && hasPropKey;
        // A name without a key is still linked into props but stays inactive with a warning. A key
        // without a name is neither linked nor active.
        if (hasPropName && !hasPropKey) {
            setErrorText("Warning: no property key for " + propName);
        }

        if (hasPropName) {
            // link to script engine
            props.put(propName, properties);
        }

        if (isActive) {
            // Produces "propstr.<screenKey>.<short name>.<short key>.", and the handler's cache
            // name appends "prop" to it.
            cachePrefix =
                "propstr." + screenKey + "." + HttpBinaryUpdateHandler.createShortASCIICacheName(propName) + "." +
                    HttpBinaryUpdateHandler.createShortASCIICacheName(propKey) + ".";
            updateInfo = new ScreenPropUpdateInfo(appContext, cachePrefix);

            // An error held by the update info is moved onto this service.
            String error = updateInfo.resetError();
            if (error != null) {
                setErrorText(error);
            }

            String propServiceBaseURL = appContext.getServerUrl("PlayerBackend/services/propstore/get");
            // The name and key are URL-encoded, while the screen key is appended as given.
            updateHandler =
                createHandler(cachePrefix + "prop", propServiceBaseURL + "?screenKey=" + screenKey + "&name=" +
                    encodeParam(propName) + "&key=" + encodeParam(propKey));
            setUpdateHandler(updateHandler);
        } else {
            cachePrefix = null;
            updateInfo = null;
            updateHandler = null;
        }
    }

    @Override
    public String getDisplayName() {
        // For name "colors" and key "main" this gives "colors[main]".
        return isActive ? (propName + "[" + propKey + "]") : "Parameters";
    }

    public void performUpdate() {
        if (!isActive) {
            // not active, no property name or key
            return;
        }
        // Holding the updateInfo monitor keeps header callbacks from changing update state
        // mid-update. Clearing the remote-event store first drops every tree registered before, so
        // afterwards the store holds only this tree.
        synchronized(updateInfo) {
            try {
                updateHandler.performUpdate();

                remoteEventPropertiesStore.clearCache();
                remoteEventPropertiesStore.setScreenProperties(properties);
            } catch (Exception e) {
                // Falls back to the exception's toString when it has no message.
                setError(e.getMessage() != null ? e.getMessage() : e.toString(), e);
            }
        }
    }

    /**
     * Protected factory that builds the update handler for a given cache name and URL.
     */
    protected PropStoreUpdateHandler createHandler(String cacheName, String url) {
        return new PropStoreUpdateHandler(this, url, cacheName);
    }

    private void setData(JsonObject json) throws Exception {
        // Validation runs before the lock is taken, so invalid content throws without touching the
        // tree and is handled by onLoadSuccess.
        validateContent(json);
        properties.lockWrite();
        try {
            // The "data" subtree fills the tree, and the top-level dataHash and modified fields
            // are copied beside it. Update info is committed while the write lock is still held.
            properties.setJson(json.get("data"));
            properties.setJson(json, "dataHash");
            properties.setJson(json, "modified");
            commitUpdateInfo();
        } finally {
            properties.unlockWrite();
        }
        properties.commitChanges();
        logInfo("property data has changed " + properties.getChild("dataHash").getStringValue());
    }

    private void commitUpdateInfo() {
        // The dirty flag is read before commit, so the tree metadata is rewritten whenever the
        // update info was dirty on entry.
        boolean updated = updateInfo.isUpdateDirty();
        updateInfo.commit();

        // check consistency
        String loadedHash = properties.getChild("dataHash").getStringValue();
        // The hash stored in the tree wins. A mismatch invalidates the update info with that hash
        // and null times and source, while a null hash is only logged.
        if (loadedHash != null && !loadedHash.equals(updateInfo.getUpdated().contentHash)) {
            logWarning("property content: loaded data hash differs from update info hash, overriding");
            updateInfo.invalidate(loadedHash, (Long)null, (Long)null, (String)null);
        } else if (loadedHash == null) {
            logWarning("loaded data hash is null");
        }

        // check if we need to update commit data to the tree
        boolean updateTreeInfo;
        properties.lockRead();
        try {
            // Metadata children are written on the first commit, when "updated" is absent, or
            // whenever the update info was dirty.
            updateTreeInfo = !properties.hasChild("updated") || updated;
        } finally {
            properties.unlockRead();
        }
        if (updateTreeInfo) {
            ScreenPropUpdateInfo.UpdateInfo info = updateInfo.getUpdated();
            logInfo("property update info has changed " + updateInfo.getUpdated().updated);
            properties.lockWrite();
            try {
                properties.createChild("updated").setValue(info.updated);
                properties.createChild("updateSrc").setValue(info.updateSrc);
                properties.createChild("updateSrcTime").setValue(info.updateSrcTime);
            } finally {
                properties.unlockWrite();
            }
        }
    }

    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this path is not expected to be taken.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns "/not set/" when the field is missing or cannot be read as a string, because both
     * cases throw inside the try.
     */
    private String getStr(JsonObject json, String name) {
        try {
            return json.get(name).getAsString();
        } catch(Exception e) {
            return "/not set/";
        }
    }

    /**
     * The response must have status "ok", so {"status":"fail","error":"x"} throws "Error updating
     * properties: fail x". The name and key must match this service, dataHash must have at least
     * 16 characters (a missing hash reads as "/not set/", 9 characters, and is rejected), and a
     * "data" field is required.
     */
    private void validateContent(JsonObject json) throws Exception {
        String status = getStr(json, "status");
        if (!"ok".equals(status)) {
            StringBuilder err = new StringBuilder("Error updating properties: ");
            err.append(status);
            if (json.has("error")) {
                err.append(" ").append(getStr(json, "error"));
            }
            throw new Exception(err.toString());
        }

        if (!propName.equals(getStr(json, "name"))) {
            throw new Exception("property name mismatch, expected " + propName + " got " + getStr(json, "name"));
        }

        if (!propKey.equals(getStr(json, "key"))) {
            throw new Exception("property key mismatch, expected " + propKey + " got " + getStr(json, "key"));
        }

        String signature = getStr(json, "dataHash");
        if (StringUtils.isEmpty(signature) || (signature.length() < 16)) {
            throw new Exception("no valid data signature received: " + signature);
        }

        if (!json.has("data")) {
            throw new Exception("no data in property content");
        }
    }

    /**
     * Prop-* headers are attached to another request only once a content hash is known. Unlike
     * initConnection, a timestamp of 0 is sent here too.
     */
    public void addScreenHeaders(HttpURLConnection conn) {
        if (!isActive) {
            return;
        }
        synchronized(updateInfo) {
            if (updateInfo.getUpdated().contentHash != null) {
                conn.addRequestProperty("Prop-Name", propName);
                conn.addRequestProperty("Prop-Key", propKey);
                String etag = updateInfo.getUpdated().contentHash;
                if (etag != null) {
                    conn.addRequestProperty("Prop-If-None-Match", etag);
                }
                long lastUpdated = updateInfo.getUpdated().updated;
                if (lastUpdated >= 0) {
                    conn.addRequestProperty("Prop-If-Updated-Since", Long.toString(lastUpdated));
                }
            }
        }
    }

    public void processScreenHeaders(HttpURLConnection conn) {
        if (!isActive) {
            return;
        }
        synchronized(updateInfo) {

            // A server-reported error is recorded and the method returns without invalidating the
            // update info.
            final String error = conn.getHeaderField("Prop-Error");
            if (error != null) {
                setErrorText("Error updating property " + propName + "[" + propKey + "]\n, server error: " + error);
                return;
            }
            String lastUpdated = conn.getHeaderField("Prop-Last-Updated");
            String contentHash = Strings.unquote(conn.getHeaderField("Prop-Etag"));

            String updateSrcTs = null;
            String updateSrc = null;
            if (lastUpdated != null) {
                updateSrcTs = conn.getHeaderField("Prop-Update-Src-Ts");
                updateSrc = conn.getHeaderField("Prop-Update-Src");
            }

            // Invalidation happens on every call, even when all the headers are absent.
            updateInfo.invalidate(contentHash, lastUpdated, updateSrcTs, updateSrc);
        }
    }

    /**
     * Returns the current error and clears it, giving null when the error is blank.
     */
    public String resetError() {
        String error = getErrorText();
        super.setErrorText(null);
        if (StringUtils.isBlank(error)) {
            return null;
        }
        return error;
    }

    public void setErrorText(String error) {
        setError(error, null);
    }

    public void setError(String error, Exception e) {
        // Only the first error is kept until it is reset, but every non-null error is logged, with
        // a fresh exception when none is given.
        if (getErrorText() == null || StringUtils.isBlank(getErrorText())) {
            super.setErrorText(error);
        }
        if (error != null) {
            logError(error, (e != null) ? e : new Exception());
        }
    }

    public boolean isActive() {
        return isActive;
    }
}
