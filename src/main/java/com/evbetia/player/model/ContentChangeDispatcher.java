/*
 * Sends creative "last modified" times to the server as a request header and applies the times the
 * server sends back. Each registered listener is stored with its creative key and the newest time
 * it has seen. addScreenHeaders writes those times, plus the times in a per-screen store until the
 * first response is processed. processScreenHeaders merges the server's times with the local ones,
 * writes the result to the store and calls each listener whose creative got newer. All public
 * methods lock on the dispatcher, so header building, response handling and listener changes do
 * not interleave.
 */
package com.evbetia.player.model;

import com.evbetia.player.app.store.VolatileStore;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ContentChangeDispatcher {
    public static interface ContentChangeListener {

        public void onChange(String key, Long modified);
    }
    /**
     * Checked after each insert, so registering the 21st distinct listener fails.
     */
    public static int MAX_LISTENERS = 20;
    /**
     * Becomes true after the first processScreenHeaders call; until then the preloaded store times
     * are also sent in the request header.
     */
    boolean isLoaded = false;
    /**
     * Set by every add or remove, and cleared after a response is processed; a later response
     * without a modification header uses it to decide whether to rewrite the store.
     */
    boolean isListenersChanged = true;
    final ScreenModel screen;
    Map<ContentChangeListener, ContentModifiedListenrEntry> listeners;
    final VolatileStore modifiedPreload;
    
    public ContentChangeDispatcher(ScreenModel screen) {
        super();
        this.screen = screen;
        // The store name includes the screen key, so each screen keeps its own saved times.
        this.modifiedPreload = new VolatileStore(screen.getAppContext(), "screen."+screen.getKey()+".cntmod.vprop", true);
    }
    
    public synchronized void addMofifiedListener(ContentChangeListener l, String key, long lastup) throws Exception {
        if (listeners == null)
            listeners = new HashMap<ContentChangeListener, ContentModifiedListenrEntry>(2);
        // The map is keyed by listener, so registering the same listener again replaces its key
        // and time instead of adding a second entry.
        listeners.put(l, new ContentModifiedListenrEntry(l, key, lastup));
        isListenersChanged = true;
        // The new entry is already in the map when this exception is thrown.
        if (listeners.size() > MAX_LISTENERS)
            throw new Exception("too many embedded or out of band creatives"); 
    }
    public synchronized void removeMofifiedListener(ContentChangeListener l) {
        if (listeners != null) {
            listeners.remove(l);
            isListenersChanged = true;
        }
    }
    
    /**
     * Returns a copy, so a listener that adds or removes itself from inside onChange does not
     * change the collection being iterated; the lock is reentrant, so such a call from the same
     * thread does not block.
     */
    synchronized List<ContentModifiedListenrEntry> getListeners() {
        if (listeners == null)
            return Collections.emptyList();
        else
            return new ArrayList<ContentChangeDispatcher.ContentModifiedListenrEntry>(listeners.values());
    }
    
    private void appendHeaderContent(StringBuilder b, String key, long time) {
        b.append(key);
        b.append("=");
        b.append(time);
        b.append(",");
    }
    
    /**
     * Builds a value such as "k1=100,k2=200" from listeners first and then from preloaded keys.
     * Before the first load, a key can appear twice, once from each source.
     */
    public synchronized void addScreenHeaders(HttpURLConnection c) {
        StringBuilder b = new StringBuilder();
        List<ContentModifiedListenrEntry> ll = getListeners();
        if (!ll.isEmpty()) {
            for (ContentModifiedListenrEntry e: ll) {
                appendHeaderContent(b, e.creativeKey, e.lastModified);
            }
        }
        if (!isLoaded) {
            for (String key : modifiedPreload.getAll().keySet()) {
                appendHeaderContent(b, key, modifiedPreload.getLong(key, 0));
            }
        }
        if (b.length() > 0) {
            // Drops the trailing comma left by appendHeaderContent; nothing is sent when both
            // sources are empty.
            b.setLength(b.length() - 1);
            c.addRequestProperty("Cr-Content-If-Updated-Since", b.toString());
        }
    }
    
    static class ContentModifiedListenrEntry {
        public final ContentChangeListener listener;
        public final String creativeKey;
        private long lastModified;

        public ContentModifiedListenrEntry(ContentChangeListener listener, String creativeId, long lastModified) {
            super();
            this.listener = listener;
            this.creativeKey = creativeId;
            this.lastModified = lastModified;
        }
    }
    
    /**
     * Returns null when the header is missing or empty. An entry without "=" raises an index
     * error, and a non-numeric time raises a parse error. Both are caught, reported as a warning,
     * and that entry is skipped. The rest of the header is still parsed.
     */
    private Map<String, Long> parseModHeaders(HttpURLConnection c) {
        String s = c.getHeaderField("Cr-Content-Last-Updated-Err");
        if (s != null)
            screen.dispatchWarning(s, new Exception("server error"));
        s = c.getHeaderField("Cr-Content-Last-Updated");
        if (StringUtils.isEmpty(s))
            return null;
        String[] parts = s.split(",");
        if (parts.length == 0)
            return null;
        Map<String, Long> map = new HashMap<String, Long>(parts.length);
        for (String e: parts) {
            String[] val = e.split("=");
            String key = val[0];
            try {
                Long time = Long.parseLong(val[1]);
                map.put(key, time);
            } catch (Exception ex) {
                screen.dispatchWarning("invalid timestamp value in '" + e + "'", ex);
            }
        }
        return map;
    }
    
    public synchronized void processScreenHeaders(HttpURLConnection c) {
        List<ContentModifiedListenrEntry> ll = getListeners();
        Map<String, Long> map = parseModHeaders(c);
        if (map == null) {
            // no modification header: only sync the store on first load or after listener changes
            if (!isLoaded && (!ll.isEmpty() || !modifiedPreload.isEmpty())) {
                // First load with listeners or stored times: an empty map still lets the local
                // times be written to the store.
                map = new HashMap<String, Long>(ll.size());
            } else if (isLoaded && isListenersChanged) {
                map = new HashMap<String, Long>(ll.size());
            }
            else
                return;
        }
        // Local times act as a floor. If the server sends 90 for a creative whose entry holds 100,
        // or omits that creative, the map takes 100. After this loop every listener key maps to a
        // time at least equal to its entry's.
        for (ContentModifiedListenrEntry e: ll) {
            Long time = map.get(e.creativeKey);
            if (time == null || time < e.lastModified) {
                map.put(e.creativeKey, e.lastModified);
            }  
        }
        
        if (isLoaded) 
            modifiedPreload.assign(map);
        else
            modifiedPreload.putAll(map);
        
        // dispatch modifications
        for (ContentModifiedListenrEntry e: ll) {
            // Only a strictly newer server time fires. With an entry at 100 and a server time of
            // 150, lastModified becomes 150 and onChange(key, 150) is called while the dispatcher
            // lock is held.
            Long time = map.get(e.creativeKey);
            if (time != null && time > e.lastModified) {
                e.lastModified = time;
                e.listener.onChange(e.creativeKey, time);
            }
        }
        
        isLoaded = true;
        isListenersChanged = false;
    }

    public synchronized long getModified(String key, long defaultVal) {
        return modifiedPreload.getLong(key, defaultVal);
    }
    
}
