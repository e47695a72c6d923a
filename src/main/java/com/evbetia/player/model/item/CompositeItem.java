/*
 * Playlist item whose content is a JSON-described widget tree. init creates a ContentUpdateHandler
 * keyed by "content.<creativeKey>". preload calls init and then starts the update, and the handler
 * either returns the cached JSON or fetches it. loadComplete parses that JSON, sets up, preloads
 * and inits the tree, and publishes it to playerContent through dispatchUpdate. Lifecycle,
 * load-state and download-retry calls are passed on to playerContent.contentObject whenever it
 * exists.
 */
package com.evbetia.player.model.item;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.validators.JsonValueHttpResponseValidator;
import com.evbetia.player.model.widget.base.GsonPlayerContentAdapter;
import com.evbetia.player.util.CollectionsUtil;
import com.evbetia.player.util.Pair;

import java.util.List;

public class CompositeItem extends PlaylistItem<CompositeItem> {

    static Gson contentGson;

    /**
     * Volatile because it is replaced inside the runnable given to dispatchUpdate and read by many
     * other methods; it stays null until that runnable runs.
     */
    @Expose
    public volatile CompositeItemContent playerContent;
    /**
     * Server modification time that loadData compares with the cached timestamp; null counts as 0,
     * which accepts any valid cached copy.
     */
    @Expose
    public Long contentModified;

    //non-content fields
    private volatile boolean parseFinished = false;
    /**
     * Three states: null means not yet checked, so retryFailedDownloads runs; false makes
     * retryFailedDownloads return false at once until resetFailedDownloads clears it.
     */
    private volatile Boolean hasFailedDownloads = null;
    /**
     * Latches to true and is never recomputed after that.
     */
    private boolean isCompletelyLoaded = false; 
    
    /**
     * Cache name "content.<creativeKey>", set in init and also used as this item's key in download
     * status.
     */
    String cacheKey;
    
    static {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setPrettyPrinting();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        gsonBuilder.registerTypeAdapter(CompositeItemContent.class, new GsonPlayerContentAdapter());
        contentGson = gsonBuilder.create();
    }

    @Override
    public void init(int basePriority) {
        // Skipped once isInitialized reports true, so the update handler is not rebuilt.
        if (!isInitialized()) {
            super.init(basePriority);
            if (isLogTrace()) {
                logTrace("init(" + basePriority + ") " + System.identityHashCode(this) + " " + getDisplayName() + " " + getLogCreativeKey());
            }
            //-load content
            IAppContext appContext = AppContext.getInstance();        	
            // Computed before the handler is created because the same key is passed to it as the
            // cache name.
            cacheKey = cacheKey(getCreativeKey());
            setUpdateHandler(new ContentUpdateHandler(this, appContext.getContentUrl(getCreativeKey()), cacheKey));
        }
    }

    public static String cacheKey(String creativeKey) {
        return "content." + creativeKey;
    }

    @Override
    public void preload(int basePriority) {
        // The order matters: base preload, then init creates the handler, then runModelUpdate
        // starts it. Calling runUpdate would do nothing, because this class overrides it with an
        // empty body.
        if (!isInitialized()) {
            super.preload(basePriority);
            if (isLogTrace()) {
                logTrace("preload(" + basePriority + ") " + getDisplayName() + " " + getCreativeKey());
            }
            init(basePriority);
            runModelUpdate();
        }
    }

    @Override
    public String getSkipReason() {
        String reason = super.getSkipReason();
        // The content's skip reason is consulted only when the base gives none, content is loaded
        // and the item has no error.
        if (reason == null && playerContent != null && !hasError()) {
            reason = playerContent.getCreativeSkipReason();
        }
        return reason;
    }

    public void runModelUpdate() {
        // Calls the base runUpdate directly, bypassing this class's empty override.
        super.runUpdate();
    }


    @Override
    public void activateUpdate() {
        super.activateUpdate();
        // Activation is passed on to the widget tree once it is loaded; the two methods below do
        // the same for expiry and deactivation.
        if (playerContent != null && playerContent.contentObject != null) {
            playerContent.contentObject.activateUpdate();
        }
    }

    @Override
    public void activateUpdateIfExpired() {
        super.activateUpdateIfExpired();
        if (playerContent != null && playerContent.contentObject != null) {
            playerContent.contentObject.activateUpdateIfExpired();
        }
    }
    
    @Override
    public void deactivateUpdate() {
        super.deactivateUpdate();
        if (playerContent != null && playerContent.contentObject != null) {
            playerContent.contentObject.deactivateUpdate();
        }
    }

    @Override
    public synchronized void terminate() {
        // The child tree is terminated before the base terminate runs, all inside this
        // synchronized method.
        if (playerContent != null && playerContent.contentObject != null) {
            playerContent.contentObject.terminate();
        }
        super.terminate();
    }

    //parse of player content
    protected CompositeItemContent loadComplete(String content) throws UpdateException {
        // Called from the handler's onLoadSuccess with the raw JSON. Parsing and setup happen
        // here, but playerContent is replaced only inside the runnable given to dispatchUpdate, so
        // readers keep seeing the old tree until it runs.
        logDebug("parsing composite content of size " + content.length());
        final CompositeItemContent newContent;
        try {
            newContent = contentGson.fromJson(content, CompositeItemContent.class);
            if (!isTerminated()) {
                logDebug("done parsing composite content, initializing " + content.length());
                // Priorities scale with playlist order; for example, order 3 gives a base priority
                // of 300000.
                final int basePriority = getOrder()*100000;
                // setup must come before preload and init because it passes the tree its parent
                // item, screen and playlist key.
                newContent.setup(this, getScreen(), getPlaylistKey());
                newContent.preload(basePriority);
                newContent.init(basePriority);
                // Set here as well, so isLoadComplete can become true before the dispatched swap
                // runs.
                parseFinished = true;
                dispatchUpdate(257, new Runnable() {
                    @Override
                    public void run() {
                        playerContent = newContent;
                    }
                });
            }
        } finally {
            // The finally block also sets the flag when parsing throws or the item is already
            // terminated, so isLoadComplete is not held back by a failed or skipped parse.
            parseFinished = true;
        }
        // Returns the parsed content even when the item was terminated and the content was never
        // set up.
        return newContent;
    }

    @Override
    public boolean isLoadComplete() {
        // Requires both this item's parse and the base load to be done.
        return parseFinished && super.isLoadComplete();
    }

    @Override
    public boolean isLoadingElementsFinished() {
        // An item with an error reports its elements as finished.
        if (hasError()) return true;
        if (isLoadComplete() && playerContent != null && playerContent.contentObject != null) {
            // The flag latches once the tree reports finished; retryFailedDownloads can clear it
            // again.
            if (!isLoadingChildrenFinished) {
                isLoadingChildrenFinished = playerContent.contentObject.isLoadingElementsFinished();
            }
            return isLoadingChildrenFinished;
        }
        return false;
    }

    @Override
    public void resetFailedDownloads() {
        // Resetting to null makes the next retryFailedDownloads do a full check.
        hasFailedDownloads = null;
        super.resetFailedDownloads();
        if (playerContent != null && playerContent.contentObject != null) {
            playerContent.contentObject.resetFailedDownloads();
        }
    }
    
    @Override
    public boolean retryFailedDownloads() {
        // Returns true while something still fails. A base failure counts as failed without asking
        // the tree, and missing content also counts as failed. A false result is remembered, so
        // later calls skip the work.
        Boolean failed = hasFailedDownloads;
        if (failed == null || failed) {
            if (!super.retryFailedDownloads()) {
                if (playerContent != null && playerContent.contentObject != null) {
                    failed = playerContent.contentObject.retryFailedDownloads();
                } else {
                    failed = true;
                }
                // A failed child retry clears the children-finished latch, so
                // isLoadingElementsFinished asks the tree again.
                isLoadingChildrenFinished = isLoadingChildrenFinished && !failed;
            } else {
                failed = true;
            }
            hasFailedDownloads = failed;
        }
        return failed;
    }
    
    @Override
    public boolean isCompletelyLoaded() {
    	// Once true, the value is never recomputed; while false, it is recomputed on every call.
    	if (!isCompletelyLoaded) {
    		isCompletelyLoaded = 
    				super.isCompletelyLoaded() && 
    				playerContent != null && playerContent.contentObject != null && 
    				playerContent.contentObject.isCompletelyLoaded();
    	}
    	return isCompletelyLoaded;
    }

    @Override
    public void getLoadingElements(List<ModelLoadInfo> elems) {
        // The item's own entry is added first, followed by its children. Each child label gets a
        // suffix such as " (Item 2.1)", built from creativeLabel or, when that is null, from the
        // order, plus a 1-based index.
        ModelLoadInfo elemInfo = new ModelLoadInfo(this);
        if (playerContent != null && playerContent.contentObject != null) {
            List<ModelLoadInfo> childElems = CollectionsUtil.newArrayList();
            playerContent.contentObject.getLoadingElements(childElems);
            elems.add(elemInfo);
            elems.addAll(childElems);
            int i = 0;
            String itemDesc = creativeLabel != null ? creativeLabel : "Item " + getOrder();
            for (ModelLoadInfo elem : childElems) {
                elem.setLabel(elem.getLabel() + " (" + itemDesc + "." + ++i + ")");
            }
        } else {
            elems.add(elemInfo);
        }
    }

    @Override
    public Type getType() {
        return Type.CONTENT;
    }

    @Override
    public String getDisplayName() {
        return "Composed (" + super.getDisplayName() + ")" ;
    }

    @Override
    public void markAccessed() {
        super.markAccessed();
        if (playerContent != null) {
            playerContent.markAccessed();
        }
    }

    @Override
    public void getDownloadStatus(DownloadStatusSnapshot snapshot) {
        // Registers this item's content download under cacheKey, then adds the tree's own
        // downloads.
        snapshot.add(cacheKey, getUpdateHandler());
        if (playerContent != null) {
            playerContent.getDownloadStatus(snapshot);
        }
    }

	/**
	 * Empty, so generic runUpdate calls on the item wrapper do nothing; content fetching goes
	 * through runModelUpdate.
	 */
	@Override
	public void runUpdate() {
		//no need to run update for item wrapper
	}


    class ContentUpdateHandler extends HttpUpdateHandler<CompositeItem> {
        
    	/**
    	 * Logger taken from the enclosing item's app context.
    	 */
    	ILogger logger = CompositeItem.this.appContext.getLogger();

        public ContentUpdateHandler(CompositeItem model, String url, String cacheName) {
			super(model, url, cacheName);
			// Installs a JSON response validator built from the "playerContent" field, a
			// playerContent/key pair and this item's creative key.
			setResponseValidator(new JsonValueHttpResponseValidator("playerContent", new Pair<String, String>("playerContent", "key"), model.getCreativeKey()));
		}

		@Override
		protected String loadData() throws Exception {
			if (logger.isTrace(this))
				logger.trace(this, "loadData");
	    	// Progress starts at 0 for every load, including one served from the cache.
	    	setLoadProgress(0);
	    	String cacheName = getCacheName();
	        IContentCacheManager cacheMgr = getAppContext().getCacheManager();
	        // A bad signature resets the cached timestamp to 0, and the cached copy is not reused.
	        boolean fileOK = cacheMgr.checkFileSignature(cacheName);
	        if (!fileOK) {
	        	cacheMgr.setModifiedTimestamp(cacheName, 0);
	        }
	        
	        long cachedDate = cacheMgr.getModifiedTimestamp(cacheName);
	        long modified = contentModified != null ? contentModified : 0;
			// The cached copy is reused when the signature is valid, the file is cached, and the
			// server time is 0, equals the cached time, or equals it after truncating to whole
			// seconds (for example, 5123 truncates to 5000).
			if (fileOK && cacheMgr.isCached(cacheName) && (modified == 0 || (modified == cachedDate || modified / 1000 * 1000 == cachedDate))) {
	        	logDebug("playlist item " + cacheName + " not modified, skip");
	        	return cacheMgr.getCachedString(cacheName);
	        }
			
			if (logger.isTrace(this)) {
				logger.trace(this, "loadData: loading updated=" + cachedDate + " modified=" + modified);
			}
			// Passes the server time to setNotModifiedSince before the base loadData performs the
			// actual load.
			setNotModifiedSince(modified);
			
			return super.loadData();
		}

		@Override
		protected void onLoadSuccess(String data) throws UpdateException {
			// Hands the cached or downloaded JSON to the enclosing item for parsing and setup.
			CompositeItem.this.loadComplete(data);			
		}
        
    }
    
}
