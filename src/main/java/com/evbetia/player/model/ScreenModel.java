/*
 * Loads a screen's playlist description over HTTP, parses it with Gson into a PlaylistModel, and
 * swaps it in once its media has loaded. The inner ScreenUpdateHandler fetches the JSON (adding
 * screen headers through screenConnectionHandler), retries failed downloads in onDownloadSuccess,
 * and hands new content to onScreenDataLoadComplete through onLoadSuccess. That method either
 * completes at once or starts a polling thread (playlistReadyWait); both paths end in
 * dispatchLoadComplete, which applies any player configuration or posts a task that replaces the
 * playlist. The playlist, the loading playlist, isLoadingElements and the wait thread are shared
 * between the update thread and wait threads under playlistWaitSync, and a first round from cache
 * turns on offline mode until restoreOfflineFirstRound puts it back.
 */
package com.evbetia.player.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.app.conf.PlayerConfiguration;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.status.PlayerStatus;
import com.evbetia.player.app.status.download.DownloadState;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.base.InternalElement;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.collection.ModelList;
import com.evbetia.player.model.collection.ModelMap;
import com.evbetia.player.model.conf.PlayerConfInfo;
import com.evbetia.player.model.conf.PlayerConfVO;
import com.evbetia.player.model.item.GsonPlaylistItemAdapter;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.propstore.ClicksPropService;
import com.evbetia.player.model.propstore.ScreenPropService;
import com.evbetia.player.model.script.ValueTree;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandlerLoader;
import com.evbetia.player.model.update.IHttpConnHandler;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.validators.JsonHttpResponseValidator;
import com.evbetia.player.model.update.validators.JsonValueHttpResponseValidator;
import com.evbetia.player.model.widget.base.SocialAudit;
import com.evbetia.player.model.widget.base.font.FontManager;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.Cleanable;
import com.evbetia.player.util.CollectionsUtil;
import com.evbetia.player.util.NTPClock;
import com.evbetia.player.util.TimeProvider;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public class ScreenModel extends ModelList<ScreenModel> {

	/**
	 * Poll period in milliseconds for background load waits, retry waits and the clock wait; 5 *
	 * 1000 = 5000 ms.
	 */
	private static final long BACKGROUND_POLL_INTERVAL = 5 * 1000;
	/**
	 * Joined with the screen key to name the handler's cache entry, so key "lobby" is cached as
	 * "screen.lobby".
	 */
	final public static String CACHE_NAME_PREFIX="screen.";
	/**
	 * Token that transformText replaces with this screen's key.
	 */
	private static final String SCREEN_KEY_TEMPLATE = "${runtime.screenKey}";
	private static final String THREAD_NAME_SCR_WAIT = "ScreenModelWait";
	private static final String THREAD_NAME_SCR_RETRY_WAIT = "ScreenModelRetryWait";
	/**
	 * Elapsed-realtime of the last "not changed" polling log, used to print that message at most
	 * once per 60000 ms.
	 */
	long pollingLoggedElapsedTime;
	/**
	 * Playlist in use; it is replaced only in LoadCompleteTask.run, under playlistWaitSync.
	 */
	private PlaylistModel playlist;
	/**
	 * Parsed playlist of the load in progress; cleared by endLoading and terminated by terminate.
	 */
	private PlaylistModel loadingPlaylist;
	/**
	 * Raw JSON of the load in progress, set in onLoadSuccess; a skipped load hands it back to the
	 * handler as its last content.
	 */
	private String loadContent = null;
	/**
	 * Cached JSON read before the first update, compared with loadContent to decide whether a real
	 * download started.
	 */
	private String oldLoadContent = null;
	/**
	 * Set while a load or a retry wait runs so that a second one cannot start; written under
	 * playlistWaitSync.
	 */
	private volatile boolean isLoadingElements;
	private volatile boolean isFirstLoad;
	private volatile boolean isUpdatingProgress;
	private volatile List<ModelLoadInfo> loadingElementsList;
	/**
	 * True for a first round forced from cache; it shortens the first-load waits, hides the
	 * loading screen and skips cache directory cleanup.
	 */
	private volatile boolean firstRoundFromCache = false;
	private volatile boolean startFromCache = false;
	/**
	 * Offline-if-cache setting seen at construction, put back by restoreOfflineFirstRound.
	 */
	private volatile boolean initialCacheOffline = false;
	/**
	 * Set once a start item can play, after which the loading screen is hidden and progress
	 * updates stop.
	 */
	private volatile boolean partialPlayReady = false;
	/**
	 * Items initialized ahead of the rest when starting on the first ready slide; null when that
	 * mode is not used.
	 */
	private volatile List<PlaylistItem<?>> partialStartItems;
	/**
	 * Start time of the current download; -1 (or any value up to 0) makes updateDownloadStatus do
	 * nothing.
	 */
	private long downloadStart = -1;
	/**
	 * Start time of a failed-download retry, -1 when none runs; reported in each download
	 * snapshot.
	 */
	private long retryStart = -1;
	private FontManager fontManager = new FontManager();
	final private Map<String, ValueTree> contentParameters;
	private ModelMap<String> sharedModels = new ModelMap<String>();

	/**
	 * Adds the prop service's and the dispatcher's headers to each screen request and lets both
	 * read the response headers; onResponse always returns false.
	 */
	IHttpConnHandler screenConnectionHandler = new IHttpConnHandler() {
		
		@Override
		public void initConnection(HttpURLConnection connection) throws IOException {
			screenPropService.addScreenHeaders(connection);
			contentChangeDispatcher.addScreenHeaders(connection);
		}
		
		@Override
		public boolean onResponse(HttpURLConnection connection) throws IOException {
			screenPropService.processScreenHeaders(connection);
			contentChangeDispatcher.processScreenHeaders(connection);
			return false;
		}
	};
	
	/**
	 * Current wait or retry thread, kept so terminate can interrupt it.
	 */
	private Thread playlistWaitThread = null;

	/**
	 * Lock for the playlist swap and the per-load state fields.
	 */
	private Object playlistWaitSync = new Object();

	private String screenKey;

	private final int displayWidth;

	private final int displayHeight;

	private String contentParamsName;

	private String contentParamsKey;

	private ScreenPropService screenPropService;

	private ClicksPropService clickService;

	private ContentChangeDispatcher contentChangeDispatcher;

	public ScreenModel(final IAppContext appContext, final String screenKey, final int width, final int height,
			boolean forceOffline) {
		super(appContext);
		this.playlist = new PlaylistModel();
		this.loadingPlaylist = null;
		this.isLoadingElements = false;
		this.isFirstLoad = true;
		this.isUpdatingProgress = false;
		this.firstRoundFromCache = false;
		startFromCache = false;
		initialCacheOffline = false;
		partialPlayReady = false;
		downloadStart = -1;
		retryStart = -1;
		contentParameters = new HashMap<String, ValueTree>();
		
		this.playlistWaitThread = null;
		
		this.screenKey = screenKey;
		this.displayWidth = width;
		this.displayHeight = height;
		// A forced offline start makes the first round use the cache.
		this.firstRoundFromCache = forceOffline;

		addModels(sharedModels);
		
		// Exposes the key (twice, as "key" and "screenKey") and the player id as "@screen"
		// parameters for the prop services.
		ValueTree screenNode = new ValueTree();
		screenNode.createChild("key").setValue(screenKey);
		screenNode.createChild("screenKey").setValue(screenKey);
		screenNode.createChild("playerId").setValue(appContext.getPlayerInfo().getPlayerId());
		contentParameters.put("@screen", screenNode);

		SharedStore sharedStore = appContext.getSharedStore();
		contentParamsName = sharedStore.getContentParamsName();
		contentParamsKey = sharedStore.getContentParamsKey();
		screenPropService = new ScreenPropService(appContext, screenKey, contentParamsName, contentParamsKey, contentParameters);
		clickService = new ClicksPropService(appContext, screenKey, contentParameters);
		contentChangeDispatcher = new ContentChangeDispatcher(this);

		// The original setting is saved before it may be overwritten below, so the first round can
		// restore it.
		initialCacheOffline = appContext.isOfflineIfCacheAvailable();
		startFromCache = appContext.getSharedStore().isStartFromCache();
		if (firstRoundFromCache || startFromCache) {
			appContext.setOfflineIfCacheAvailable(true);
			if (isLogDebug()) {
				logDebug("setting offline cache mode for first round");
			}
		}

		// Working offline sets the interval to 0; the test flags below override either value.
		int updateInterval = appContext.getScreenUpdateInterval();
		if (appContext.getSharedStore().isWorkingOffline()) {
			updateInterval = 0;
		}

		IUpdateHandler updateHandler = new ScreenUpdateHandler();
		if (AppContext.TEST_FORCE_RELOAD_SCREEN || AppContext.TEST_FORCE_UPDATE_SCREEN) {
			updateHandler.setUpdateInterval(AppContext.TEST_FORCE_UPDATE_INTERVAL);
		} else {
			updateHandler.setUpdateInterval(updateInterval);
		}
		setUpdateHandler(updateHandler);
	}

	/**
	 * Builds a snapshot from downloadStart and the given state, adds an end time only for COMPLETE
	 * and the retry start while a retry runs, lets the playlist fill it in and saves it in the
	 * player status.
	 */
	private void updateDownloadStatus(PlaylistModel playlist, final DownloadState state) {
		if (downloadStart <= 0) {
			return;
		}
		
		DownloadStatusSnapshot status = new DownloadStatusSnapshot(downloadStart, state);
		if (DownloadState.COMPLETE.equals(state)) {
			status.setLoadingEnd(TimeProvider.DEFAULT_TIME_PROVIDER.getCurrentTime());
		}
		if (retryStart > 0) {
			status.setRetryStart(retryStart);
		}
		playlist.getDownloadStatus(status);                           
		
		appContext.getPlayerStatus().getDownloadStatus().saveDownloadStatus(status);
	}
	
	/**
	 * Parses loadContent, decides whether the playlist changed and, when it did, prepares the new
	 * one and either completes at once or starts playlistReadyWait on a new thread. Errors restore
	 * offline mode before throwing; onLoadSuccess then calls endLoading.
	 */
	private void onScreenDataLoadComplete() throws UpdateException {
		
		
		PlayerStatus status = appContext.getPlayerStatus();
		status.setScreenLastChangeTime();
		
		// Gson returns null for null or empty input, which takes the first error branch.
		PlaylistModel loadResult = SCREEN_GSON.fromJson(loadContent, PlaylistModel.class);
		if (loadResult == null) {
			status.setScreenName(screenKey + " (update error)");
			restoreOfflineFirstRound();
			throw new UpdateException("Error updating screen '" + screenKey + "'");
		}

		final String confKey = loadResult.getMainPlaylistKey();
		if (confKey == null) {
			status.setScreenName(screenKey + " (error: no playlist)");
			restoreOfflineFirstRound();
			throw new UpdateException("No such screen or playlist is empty: '" + screenKey + "'");
		}

		status.setScreenName(screenKey);

		if (isLogDebug()) {
			logDebug("loadComplete, main playlist size " + loadResult.getMainPlaylistItems().size()
					+ ", total playlists size " + loadResult.getPlaylists().size());
		}
		final PlaylistModel newPlaylist = loadResult;

		// Locks are taken playlistWaitSync first, then this, so that terminate sees the loading
		// playlist.
		synchronized (playlistWaitSync) {
			synchronized (ScreenModel.this) {
				loadingPlaylist = newPlaylist;
			}
		}

		// Reloads when the content differs from the current playlist, when it lists no playlists,
		// or when a test forces it.
		if (newPlaylist.modified(playlist) || newPlaylist.getPlaylists().size() == 0 || AppContext.TEST_FORCE_RELOAD_SCREEN) {
			if (isLogDebug()) { 
				logDebug("loadComplete playlist modified, updating");
			}
			// On a first load whose content equals the cached copy, no start time is set, so
			// updateDownloadStatus stays silent for a start from cache.
			if (!isFirstLoad || ObjectUtils.notEqual(oldLoadContent, loadContent)) {
				downloadStart = TimeProvider.DEFAULT_TIME_PROVIDER.getCurrentTime();
			}
			// The old playlist stops updating before the new one takes its state and is set up
			// with this screen.
			playlist.deactivateUpdate();
			newPlaylist.mergeFromOld(playlist);
			newPlaylist.setupPlaylist(this);
			// Only later loads reset failed downloads, and only when retrying is enabled.
			if (!isFirstLoad() && appContext.getSharedStore().isRetryFailedDownloads()) {
				newPlaylist.resetFailedDownloads();
			}
			// In start-on-slide-ready mode only the start items are preloaded and initialized now;
			// the whole playlist follows inside playlistReadyWait.
			if (isFirstLoad() && appContext.getSharedStore().isStartOnSlideReady()) {
				List<PlaylistItem<?>> startItems = newPlaylist.getStartItems();
				if (startItems != null) {
					if (isLogDebug()) {
						logDebug("initializing "+startItems.size()+" start items ");
					}
					for(PlaylistItem<?> item : startItems) {
						if (isLogDebug()) {
							logDebug("initializing "+item+" "+item.getCreativeLabel()+" "+item.getLogCreativeKey());
						}
						item.preload(0);
						item.init(0);
					}
					partialStartItems = startItems;
				}
			}
			// The whole playlist starts loading now unless start items were taken above, including
			// when getStartItems returned null.
			if (partialStartItems == null) {
				newPlaylist.preload(0);
				newPlaylist.init(0);
			}
			updateDownloadStatus(newPlaylist, DownloadState.DOWNLOADING);
			
			if (newPlaylist.isLoadingElementsFinished()) {
				logDebug("playlist is ready on screen data complete, dispatching complete");
				dispatchLoadComplete(newPlaylist);
			} else {
				logDebug("playlist is not ready, launching progress polling");
				Thread waitThread;
				synchronized (playlistWaitSync) {
					// The thread is stored under the lock so terminate can interrupt it.
					waitThread = playlistWaitThread = new Thread(new Runnable() {
						public void run() {
							playlistReadyWait(newPlaylist);
						}
					}, THREAD_NAME_SCR_WAIT);
				}
				waitThread.start();
			}
		} else {
			// Unchanged content keeps the current playlist, but the configuration check still runs
			// because it may download a newer configuration.
			restoreOfflineFirstRound();
			if (isLogDebug()) {
				logDebug("loadComplete playlist not modified, skip");
			}
			applyPlayerConfiguration(newPlaylist);
			endLoading();
		}
	}

	/**
	 * Clears all per-load state under the lock; after this onLoadSuccess accepts the next content.
	 */
	private void endLoading() {
		logDebug("endLoading");
		synchronized (playlistWaitSync) {
			loadContent = null;
			loadingElementsList = null;
			loadingPlaylist = null;
			isFirstLoad = false;
			isLoadingElements = false;
			partialStartItems = null;
			AppContext.TEST_IS_FIRST_LOAD = false;
			playlistWaitThread = null;
		}
	}

	/**
	 * Runs once per first round: clearing both flags makes later calls do nothing.
	 */
	synchronized private void restoreOfflineFirstRound() {
		if (firstRoundFromCache || startFromCache) {
			firstRoundFromCache = false;
			startFromCache = false;
			appContext.setOfflineIfCacheAvailable(initialCacheOffline);
			if (isLogDebug()) {
				logDebug("restore cached mode after first round");
			}
		}
	}

	/**
	 * Cleans the cache and fonts, restores offline mode and records the old playlist, then applies
	 * any player configuration. When that returns false, it posts a task with code 257 that swaps
	 * the playlist; otherwise it ends loading with no swap.
	 */
	private void dispatchLoadComplete(final PlaylistModel finalPlaylist) throws UpdateException {
		onPlaylistLoadFinished(finalPlaylist);
		
		

		restoreOfflineFirstRound();
		final PlaylistModel oldPlaylist;
		synchronized (playlistWaitSync) {
			oldPlaylist = playlist;
			isLoadingElements = false;
		}
		// run replaces the playlist under the lock; clean ends loading and tells the old playlist
		// about the new one.
		class LoadCompleteTask implements Runnable, Cleanable {
			
			@Override
			public void run() {
				synchronized (playlistWaitSync) {
					playlist = finalPlaylist;
				}
			}

			@Override
			public void clean() {
				endLoading();
				logDebug("displatchLoadComplete  - update playlist");
				dispatchPlaylistLoadComplete(oldPlaylist, finalPlaylist);
			}
		}

		if (!applyPlayerConfiguration(finalPlaylist)) {
			dispatchUpdate(257, new LoadCompleteTask());
		} else {
			logDebug("skip screen load complete, configuration applied");
			endLoading();
		}
		
	}

	/**
	 * Registers the screen with the events handler, publishes the social audit items, records
	 * COMPLETE and sends the old playlist a code 257 update carrying the new playlist.
	 */
	private void dispatchPlaylistLoadComplete(PlaylistModel oldPlaylist, PlaylistModel finalPlaylist) {
		
		EventsHandler.getInstance().setScreenModel(this);
		SocialAudit.setSocialAuditItems(finalPlaylist.getSocialAuditItems());
		updateDownloadStatus(finalPlaylist, DownloadState.COMPLETE);
		oldPlaylist.dispatchUpdate(new ModelUpdateInfo(257, finalPlaylist));
	}

	private void onPlaylistLoadFinished(PlaylistModel newPlaylist) {
		cleanCache(newPlaylist);
		fontManager.clean();
	}
    
	/**
	 * When the cache manager asks for cleanup, takes the current time as the cutoff before marking
	 * the status, this model and the main playlist items as accessed.
	 */
	private void cleanCache(PlaylistModel playlist) {
		if (appContext.getCacheManager().shouldCleanupCache()) {
			 long cacheTimeout = TimeProvider.currentTimeMillis();
			 appContext.getPlayerStatus().getDownloadStatus().markAccessed();
			 markAccessed();
			 
			 for (PlaylistItem item : playlist.getMainPlaylistItems()) {
				 item.markAccessed();
			 }
			 
			 

			// The directory is not cleaned on a first load or on a first round from cache.
			if (!isFirstLoad() && !firstRoundFromCache) {
				appContext.getCacheManager().cleanCacheDir(cacheTimeout);
			}
			
		}
	}

	private void logLoadingQueue(PlaylistModel newPlaylist) {
		
	}

	
	
	/**
	 * Returns an empty list rather than null when nothing is loading.
	 */
	public List<ModelLoadInfo> getLoadingElementList() {
		return loadingElementsList != null ? loadingElementsList : Collections.<ModelLoadInfo> emptyList();
	}

	/**
	 * Hidden after the first load, on a first round from cache, or once a start slide plays.
	 */
	public boolean isHideLoading() {
		return !isFirstLoad || firstRoundFromCache || partialPlayReady;
	}

	/**
	 * Runs only on a first load that is not from cache and before partial play. isUpdatingProgress
	 * blocks overlapping calls until ProgressUpdateTask.clean resets it. The screen's and the
	 * playlist's loading elements are gathered, and code 4098 is dispatched only when that list
	 * differs from the last one.
	 */
	private void dispatchLoadProgress(final PlaylistModel newPlaylist) {
		if (!isUpdatingProgress && isFirstLoad && !firstRoundFromCache && !partialPlayReady) {
			isUpdatingProgress = true;
			List<ModelLoadInfo> loadingElements = CollectionsUtil.newArrayList();
			getLoadingElements(loadingElements);
			newPlaylist.getLoadingElements(loadingElements);
			
			boolean elementsModified = loadingElementsList == null || !loadingElementsList.equals(loadingElements);
			if (elementsModified) {
				loadingElementsList = loadingElements;
				class ProgressUpdateTask implements Runnable, Cleanable {
					@Override
					public void run() {
					}

					@Override
					public void clean() {
						isUpdatingProgress = false;
					}
				}
				dispatchUpdate(4098, new ProgressUpdateTask());
			} else {
				isUpdatingProgress = false;
				if (isLogDebug()) {
					long now = Platform.INSTANCE.elapsedRealtime();
					if (now - pollingLoggedElapsedTime > 60000) {
						logDebug("playlist load polling: not changed");
						pollingLoggedElapsedTime = now;
					}
				}
			}
		} else {
			if (isLogDebug()) {
				logDebug("playlist load polling: skip progress update " 
						+ String.format("loadSize:=%s, isUpdatingProgress=%s, isFirstLoad=%s, firstRoundFromCache=%s, partialPlayReady=%s", 
								loadingElementsList != null ? loadingElementsList.size() : "none", isUpdatingProgress, isFirstLoad, firstRoundFromCache, partialPlayReady));
			}
		}
	}

	/**
	 * True as soon as any start item is loaded and allowed to play; false when there are no start
	 * items.
	 */
	private boolean isPartialLoadReadyToPlay() {
		if (partialStartItems != null) {
			if (isLogDebug()) {
				logDebug("isPartialLoadReadyToPlay: checking "+partialStartItems.size()+" partialStartItems");
			}
			for (PlaylistItem<?> item : partialStartItems) {
				if (isLogDebug()) {
					logDebug("isPartialLoadReadyToPlay: startItem "+item+" isLoadComplete="+item.isLoadComplete()+" isAllowedToPlay "+item.isAllowedToPlay());
				}
				if (item.isLoadComplete() && item.isAllowedToPlay()) {
					if (isLogDebug()) {
						logDebug("isPartialLoadReadyToPlay: startItem "+item+" is ready");
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True only when every start item has finished loading; false when the list is null, true when
	 * it is empty.
	 */
	private boolean isAllPartialLoadFinished() {
		if (partialStartItems != null) {
			for (ModelElement item : partialStartItems) {
				if (!item.isLoadingElementsFinished()) {
					if (isLogDebug()) {
						logDebug("isAllPartialLoadFinished: startItem "+item+" is not finished yet");
					}
					return false;
				}
			}
			if (isLogDebug()) {
				logDebug("isAllPartialLoadFinished: all items are finished");
			}
			return true;
		} else {
			return false;
		}
	}

	
	/**
	 * Polls until the new playlist has loaded, reporting progress and starting partial play on the
	 * way, then waits for the clock and completes. Interruption or termination ends loading with
	 * no swap.
	 */
	private void playlistReadyWait(final PlaylistModel newPlaylist) {
		try {
			long waitInterval = -1;

			
			if (isFirstLoad) {
				// First load that is not from cache and has no start items: 500 ms; other first
				// loads: 100 ms; later loads: 5000 ms.
				waitInterval = (!firstRoundFromCache && partialStartItems == null) ? 500 : 100;
			} else {
				waitInterval = BACKGROUND_POLL_INTERVAL;
			}

			if (isLogTrace() && AppContext.logger().isViewTraceEnabled()) {
				logDebug("polling load progress");
			}
						
			int round = 0;
			boolean startItemsFinished = false;
			// wait for queue to clear
			while (!newPlaylist.isLoadingElementsFinished() && !(Thread.currentThread().isInterrupted() || isTerminated())) {
				round++;
				// Round 10 changes the wait to 1000 ms, so a 500 ms load waits about 4.5 s across
				// rounds 1 to 9 before slowing down.
				if (isFirstLoad && !firstRoundFromCache) {
					if (round == 10) {
						waitInterval = 1000;
					}
					dispatchLoadProgress(newPlaylist);
					
					// Checked until the start items finish or one is ready. A ready item sends the
					// current playlist a code 257 update with the new playlist, and either event
					// preloads and initializes the whole new playlist once.
					if (partialStartItems != null && !partialPlayReady && !startItemsFinished) {
						startItemsFinished = isAllPartialLoadFinished();
						partialPlayReady = isPartialLoadReadyToPlay();
						
						if (partialPlayReady) {
							logDebug("playlist load polling: start slide is ready, starting partial play and load rest in background");
							if (isFirstLoad) {
								dispatchNotification("Start on slide ready: starting loaded slide and continue load in background");
							}
							ModelUpdateInfo update = new ModelUpdateInfo(257, newPlaylist);
							playlist.dispatchUpdate(update);
						}
						if (startItemsFinished || partialPlayReady) {
							logDebug("playlist load polling: start slides load is finished, initializing the playlist");
							newPlaylist.preload(0);
							newPlaylist.init(0);
						}
					}
				}
				logLoadingQueue(newPlaylist);
				try {
					updateDownloadStatus(newPlaylist, DownloadState.DOWNLOADING);
					
					Thread.sleep(waitInterval);
				} catch (InterruptedException e) {
					// Restores the interrupt flag so the loop condition and the check below see
					// it.
					Thread.currentThread().interrupt();
				}
			}
			if (Thread.currentThread().isInterrupted() || isTerminated()) {
				logDebug("WAIT_LOOP: loop canceled");
				restoreOfflineFirstRound();
				endLoading();
				return;
			}
			// One last progress report so the list shows the finished state.
			if (isFirstLoad && !firstRoundFromCache) {
				dispatchLoadProgress(newPlaylist);
			}

			// On a first load in clock sync mode, completion waits here for the clock.
			updateSyncClock(BACKGROUND_POLL_INTERVAL);
			
			logDebug("playlist load polling: playlist ready, dispatching complete");
			try {
				dispatchLoadComplete(newPlaylist);
			} catch (UpdateException e) {
				restoreOfflineFirstRound();
				logError("error updating pending content", e);
			}

		} catch (Exception e) {
			restoreOfflineFirstRound();
			getUpdateHandler().dispatchFailure("Error loading screen playlist", e);
			endLoading();
		}
	}

	/**
	 * Only on a first load in clock sync mode, with the clock not yet updated and waiting enabled.
	 * Shows a single loading element, updates its label when the clock's error message changes,
	 * and polls every waitInterval until the clock updates or the thread is interrupted.
	 */
	private void updateSyncClock(long waitInterval) throws Exception {
		if (isFirstLoad && appContext.isClockSyncMode() && !appContext.isClockUpdated()) {
			if (appContext.getSharedStore().isClockSyncWait()) {
				NTPClock clock = appContext.getClock();
				if (clock == null) {
					throw new Exception("Clock initialization has failed");
				} else {
					String lastClockError = "Waiting for clock server...";
					ModelLoadInfo clockInfo = createLoadInfo(lastClockError); 
					dispatchUpdate(4098);
					while (!appContext.isClockUpdated() && !Thread.currentThread().isInterrupted()) {
						Throwable clockError = clock.getLastError();
						if (clockError != null) {
							// Uses the error's message or, if it has none, its class name, so the
							// label never shows "null".
							clockError = new Exception(clockError.getMessage() != null ? clockError.getMessage() : clockError.getClass().getSimpleName());
							String clockErrorMessage = "Waiting for clock (" + clockError.getMessage() + ")"; 
							if (!clockErrorMessage.equals(lastClockError)) {
								clockInfo.label = clockErrorMessage;
								lastClockError = clockErrorMessage;
								dispatchUpdate(4098);
							}
							
						}
						Thread.sleep(waitInterval);
						logDebug("waiting for clock server");
					}
				}
			}
		}
	}
	
	public long getClockTime() {
		return appContext.getClockTime();
	}
	
	public boolean isLoadingElements() {
		return isLoadingElements;
	}

	public boolean isFirstLoad() {
		return isFirstLoad;
	}

	/**
	 * Interrupts any wait thread, terminates both playlists and the click service, and clears the
	 * loading flag under the lock so a running wait loop or retry ends.
	 */
	@Override
	public void terminate() {
		super.terminate();
		synchronized (playlistWaitSync) {
			if (playlistWaitThread != null) {
				playlistWaitThread.interrupt();
			}
			if (playlist != null) {
				playlist.terminate();
			}
			if (loadingPlaylist != null) {
				loadingPlaylist.terminate();
				loadingPlaylist = null;
			}
			clickService.terminate();
			HttpBinaryUpdateHandler.terminateReferences();
			isLoadingElements = false;
		}
	}

	public PlaylistModel getPlaylist() {
		return playlist;
	}

	public String getKey() {
		return screenKey;
	}

	public FontManager getFontManager() {
		return fontManager;
	}

	public Map<String, ValueTree> getContentParameters() {
		return contentParameters;
	}
	
	/**
	 * Fetches the screen JSON from the app context's URL for this key, caching it as "screen."
	 * plus the key, with a validator built from "playlists", "screenKey" and the key.
	 */
	public class ScreenUpdateHandler extends HttpUpdateHandler<ScreenModel> {

		/**
		 * Makes the connectivity-skip message print once until the next real update.
		 */
		volatile boolean updateSkipLogged = false;

		/**
		 * Guards the embedded offline import so it runs at most once per handler.
		 */
		private AtomicBoolean offlinePlaylistGenerated = new AtomicBoolean(false);
		public ScreenUpdateHandler() {
			super(ScreenModel.this, ScreenModel.this.appContext.getScreenPlaylistUrl(ScreenModel.this.screenKey), CACHE_NAME_PREFIX+ScreenModel.this.screenKey);
			setResponseValidator(new JsonValueHttpResponseValidator("playlists", "screenKey", screenKey));
		}
		
		@Override
		protected void startUpdate(boolean isSingle, boolean ignoreUpdateActive, int delay) {
			if (isLogDebug()) {
				logDebug("startUpdate");
			}
			if (!isSingle) {
				int updateInterval = getUpdateInterval();
				int nextSyncDelay;
				if (getAppContext().getSharedStore().isScreenSyncRandomStart()) {
					nextSyncDelay = (int) ((updateInterval * (1 + Math.random())));
					if (isLogDebug()) {
						logDebug("using random next sync delay " + nextSyncDelay + " then interval " + updateInterval);
					}
				} else {
					nextSyncDelay = updateInterval;
					if (isLogDebug()) {
						logDebug("using interval " + updateInterval + " next sync delay " + nextSyncDelay);
					}
				}
				// ignoreUpdateActive adds a separate immediate update with delay 10 before the
				// periodic one is scheduled.
				if (ignoreUpdateActive) {
					super.startUpdate(true, true, 10);
				}
				
					// Logs the next five expected update times, spaced one interval apart after
					// the first delay.
					if (isLogDebug()) {
						FastDateFormat format = FastDateFormat.getInstance("HH:mm:ss");
						long nextSyncTimeMillis = System.currentTimeMillis() + nextSyncDelay;
						logDebug("supposed update times near ~ " 
									+ format.format(nextSyncTimeMillis)
									
									+ ", " 
									+ format.format(nextSyncTimeMillis + updateInterval)
									+ ", " 
									+ format.format(nextSyncTimeMillis + 2*updateInterval)
									+ ", " 
									+ format.format(nextSyncTimeMillis + 3*updateInterval)
									+ ", " 
									+ format.format(nextSyncTimeMillis + 4*updateInterval) + "...");
					}
				
				super.startUpdate(false, false, nextSyncDelay);
			} else {
				super.startUpdate(isSingle, ignoreUpdateActive);
			}
		}
		
		/**
		 * Does nothing beyond logging.
		 */
		@Override
		public void runUpdate() {
			if (isLogDebug()) {
				logDebug("runUpdate - skipped");
			}
		}

		@Override
		public String getDataUrl() {
			String url = super.getUrl();
			String key = ScreenModel.this.appContext.getPlayerInfo().getLicenseKey(ScreenModel.this.screenKey);
			if (key == null) {
				return url;
			} else {
				return url + "?lk=" + key;
			}
		}
				
		@Override
		public void performUpdate() {
			if (appContext.getSharedStore().isWorkingOffline() && appContext.getSharedStore().isEmbedModeOn()) {
				if (offlinePlaylistGenerated.compareAndSet(false, true)) {
					try {
						if (appContext.getOfflineSupport() != null) {
							appContext.getOfflineSupport().loadOfflinePlaylist(appContext);
						} else {
							dispatchWarning("Embed offline import is disabled", new Exception("offline support is not available in this product version"));
						}
					} catch (Exception e) {
						dispatchWarning("Embed offline import error", e);
					}
				}
			}
			
			if (isFirstLoad() || appContext.isUpdateConnectivityEnabled()) {
				if (isLogDebug()) {
					logDebug("performUpdate");
				}
				updateSkipLogged = false;
				
				IContentCacheManager cacheManager = getCacheManager();
				if (isFirstLoad) {
					oldLoadContent = cacheManager.getCachedString(getCacheName());
				} else {
					oldLoadContent = null;
				}
				
				if (!cacheManager.checkFileSignature(getCacheName())) {
					cacheManager.setModifiedTimestamp(getCacheName(), 0);
				}
				
				super.performUpdate();
				
				if (isLogDebug()) {
					StringBuilder logBuf = new StringBuilder();
					logBuf.append("NVPSTATUS ");
					ScreenModel.this.appContext.getPlayerStatus().printStatus(logBuf);
					logDebug(logBuf.toString());
				}
			} else {
				if (!updateSkipLogged && isLogDebug()) {
					logDebug("performUpdate: skip, update connectivity disabled (connectivity window "+appContext.getSharedStore().getConnectivityTimespan().getStringValue()+")");
				}
				updateSkipLogged = true;
			}
		}

		@Override
		protected String loadData() throws Exception {
			PlayerStatus status = appContext.getPlayerStatus();
			status.setScreenLastNetCheckTime();
			
			String result = super.loadData(screenConnectionHandler, getResponseValidator());
			status.setScreenLastNetOkTime();
			return result;
		}

		@Override
		protected boolean onDownloadSuccess(String content) {
			if (screenPropService.isActive()) {
				String error = screenPropService.resetError();
				if (error != null && !hasError()) {
					dispatchWarning(error, null);
				}
				
				screenPropService.performUpdate();
				error = screenPropService.resetError();
				if (error != null && !hasError()) {
					dispatchWarning(error, null);
				}
			}
		
			if (AppContext.TEST_FORCE_RELOAD_SCREEN) {
				this.resetLastContent();
			}
			boolean result = super.onDownloadSuccess(content);
			boolean starRetry = false;
			synchronized (playlistWaitSync) {
				if (!result && !ScreenModel.this.isLoadingElements && !isTerminated()) {
					ScreenModel.this.isLoadingElements = true;
					boolean playlistHasFailed = false;
					try {
						cleanCache(ScreenModel.this.playlist);
						if (appContext.getSharedStore().isRetryFailedDownloads()) {
							playlistHasFailed = ScreenModel.this.playlist.retryFailedDownloads();
							starRetry = fontManager.retryFailedDownloads() || playlistHasFailed;
						}
					} catch (Exception e) {
						logError("error in onDownloadSuccess", e);
						// Errors after the playlist retry still start the wait when the playlist
						// had failed downloads.
						starRetry = playlistHasFailed;
					}
					if (starRetry) {
						logTrace("screen retry downloads: starting");
						retryStart  = TimeProvider.DEFAULT_TIME_PROVIDER.getCurrentTime();
						playlistWaitThread = new Thread(new Runnable() {
							public void run() {
								try {
									while(!playlist.isLoadingElementsFinished() && !Thread.currentThread().isInterrupted()) {
										try {
											if (isLogTrace()) {
												logTrace("screen retry downloads: waiting for completion");
											}
											updateDownloadStatus(playlist, DownloadState.RETRYING);
											Thread.sleep(BACKGROUND_POLL_INTERVAL);
										} catch (Exception e) {
											Thread.currentThread().interrupt();
										}
									}
								} catch (Throwable thr) {
									logError("waiting for screen retry downloads: unexpected error", thr);
								} finally {
									// Clears the flag and the thread reference even after an
									// error, so later loads are not blocked; COMPLETE is then
									// recorded and retryStart reset.
									synchronized (playlistWaitSync) {
										ScreenModel.this.isLoadingElements = false;
										playlistWaitThread = null;
									}
								}
								
								logTrace("screen retry downloads: finished");
								
								updateDownloadStatus(playlist, DownloadState.COMPLETE);
								retryStart = -1;
								
							}
						}, THREAD_NAME_SCR_RETRY_WAIT);
						ScreenModel.this.playlistWaitThread.start();
					} else {
						ScreenModel.this.isLoadingElements = false;
					}
				}
			}
			return result;
		}

		@Override
		protected void onLoadSuccess(String content) throws UpdateException {
			if (!isTerminated() && isUpdateActive()) {
				synchronized (playlistWaitSync) {
					if (ScreenModel.this.isLoadingElements) {
						logDebug("loadComplete playlist update in progress, skip");
						super.setLastContent(ScreenModel.this.loadContent);
						return;
					}
					ScreenModel.this.loadContent = content;
					ScreenModel.this.isLoadingElements = true;
				}
				try {
					onScreenDataLoadComplete();
				} catch (UpdateException e) {
					endLoading();
					throw e;
				} catch (Exception e) {
					endLoading();
					throw e;
				}
			}
		}
		
		
	}
	/**
	 * Replaces each occurrence of the screen-key token; null stays null.
	 */
	public String transformText(String text) {
		if (text == null) return null;
		return text.replace(SCREEN_KEY_TEMPLATE, screenKey);
	}
	
	

	public interface IPlayerConfListener {
		boolean onUpdate(PlayerConfVO conf);
	}

	public static Gson SCREEN_GSON;

	static {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.setPrettyPrinting();
		gsonBuilder.excludeFieldsWithoutExposeAnnotation();
		gsonBuilder.registerTypeAdapter(PlaylistItem.class, new GsonPlaylistItemAdapter());
		SCREEN_GSON = gsonBuilder.create();
	}
	private IPlayerConfListener confUpdateListener;
	
	/**
	 * Returns true only when a downloaded configuration applied real changes and the listener's
	 * onUpdate returned true. A changed configuration is shown as a "Configuration" load,
	 * downloaded into "playerconf." plus its key, then parsed and applied; no changes give a
	 * notification, and failures give a warning. An unchanged one has its cache access time
	 * touched. Without a key, the current configuration info is cleared.
	 */
	private boolean applyPlayerConfiguration(PlaylistModel finalPlaylist) {
		final PlayerConfiguration configuration = new PlayerConfiguration(appContext);

		if (!StringUtils.isEmpty(finalPlaylist.confKey)) {
			PlayerConfInfo confInfo = new PlayerConfInfo(finalPlaylist.confKey, null, finalPlaylist.confModified);
			String confCacheName = "playerconf." + finalPlaylist.confKey;
			IContentCacheManager cacheManager = appContext.getCacheManager();
			if (configuration.isChanged(confInfo)) {
				logDebug("configuration " + confInfo.getInfoData() + " was changed");
				ModelLoadInfo conf = createLoadInfo("Configuration");
				conf.progressLabel = "Downloading";
				dispatchUpdate(4098);
				String confUrl = appContext.getPlayerConfUrl(finalPlaylist.confKey);
				NotifyUpdateHandler<InternalElement> nh = new NotifyUpdateHandler<InternalElement>(
						new InternalElement("configuration"));
				HttpUpdateHandlerLoader loader = new HttpUpdateHandlerLoader();
				try {
					logInfo("loading updated configuration from " + confUrl);
					loader.loadData(nh, confUrl, confCacheName, null, new JsonHttpResponseValidator("playerConf"));
					conf.progressLabel = "Applying";
					dispatchUpdate(4098);
					String newConfString = cacheManager.getCachedString(confCacheName);
					PlayerConfiguration tempConf = new PlayerConfiguration(appContext);
					PlayerConfVO newConf = tempConf.parseResponse(newConfString);
					if (tempConf.apply(newConf) && confUpdateListener != null) {
						logDebug("configuration was updated to '" + newConf.getConfInfo().getLabel() + "', changes detected");
						return confUpdateListener.onUpdate(newConf);		
					}
					final String errorString = "Configuration '" + newConf.getConfInfo().getLabel() + "' was updated, no actual changes";
					logDebug(errorString);
					dispatchNotification(errorString);
				} catch (Exception e) {
					dispatchWarning("Configuration load has failed", e);
				}
			} else {
				if (isLogTrace()) {
					logTrace("configuration " + confInfo.getInfoData() + " was not changed");
				}
				if (cacheManager.isCached(confCacheName)) {
					cacheManager.setAccessTimestamp(confCacheName);
				}
			}
		} else {
			if (configuration.getCurConfInfo().getKey() != null) {
				configuration.setCurConfInfo(new PlayerConfInfo(null));
			}
		}
		return false;
	}

	/**
	 * Replaces the loading list with a single LOADING element; callers change its labels and then
	 * dispatch code 4098.
	 */
	ModelLoadInfo createLoadInfo(final String element) {
		final ModelLoadInfo conf = new ModelLoadInfo(ScreenModel.this);
		conf.label = element;
		conf.progressLabel = "";
		conf.status = ModelLoadInfo.ModelLoadStatus.LOADING;
		loadingElementsList = Collections.singletonList(conf);
		return conf;
	}

	public IPlayerConfListener getConfUpdateListener() {
		return confUpdateListener;
	}

	public void setConfUpdateListener(IPlayerConfListener confUpdateListener) {
		this.confUpdateListener = confUpdateListener;
	}
	
	public ContentChangeDispatcher getContentChangeDispatcher() {
		return contentChangeDispatcher;
	}

	@Override
	public IAppContext getAppContext() {
		return appContext;
	}
	public ModelMap<String> getSharedModels() {
		return sharedModels;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	@Override
	public String getDisplayName() {
		return "Screen";
	}
}
