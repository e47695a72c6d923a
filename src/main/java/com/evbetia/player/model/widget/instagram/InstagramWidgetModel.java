/*
 * Models an Instagram widget that fetches a photo list by tag or user id, turns it into
 * SocialImage children and plays them through a WebMediaCollection. setup must run before init,
 * because init writes to userLabelFormat and setup creates it when the data has none. init works
 * out the corner layout, builds the API URL and cache paths, and registers an
 * InstagramUpdateHandler whose onLoadSuccess calls updatePhotoUrls. That method matches images by
 * id, keeps the fully loaded ones, rebuilds the rest and terminates the missing ones. Update
 * activation, termination, access marking and load-state checks are all forwarded to media.
 */
package com.evbetia.player.model.widget.instagram;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.model.widget.base.ContainerWidgetModel;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.ISocialLayout;
import com.evbetia.player.model.widget.base.SocialImage;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.util.TimeProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class InstagramWidgetModel  extends WidgetModel<InstagramWidgetModel> implements ISocialLayout {	
	public static String USER_NAME_PATTERN = "[user]";
	@Expose public String tag;
	@Expose public String userId;
	@Expose public String userName;
	/**
	 * A maxDays of 0 or less turns off the age limit, itemDuration is in seconds, and
	 * refreshInterval is in milliseconds.
	 */
	@Expose public Integer maxEntries = 2;
	@Expose public Integer maxDays = 60;
	@Expose public Integer itemDuration = 10;
	@Expose public Long refreshInterval = 3600000L;
	@Expose public InstagramTokenData tokenData = null;
	@Expose public String orderBy = "modified desc";	
	@Expose public String userLabelText = USER_NAME_PATTERN;
	@Expose public TextFormatData userLabelFormat;
	@Expose public Float userPicSize = 10.f;
	@Expose public Float userOffsetX = 14.f;
	@Expose public Float userOffsetY = 0.f;
	@Expose public Boolean showUserPic = true;
	@Expose public Boolean showUserLabel = true;
	/**
	 * initUserLayout treats any other value the same as "bottomright": not left and not top.
	 */
	@Expose public String layoutId = "topright"; // topright, topleft, bottomright, bottomleft
	
	boolean isUserPicLeft = false;
	boolean isUserPicTop = true;
	
	long lastUpdateTime = 0;
	String cacheName;		// file name
	String cacheDir;	// track dir name for cleanup
	InstagramApi instagram;
	WebMediaCollection media;
	/**
	 * Volatile so that a write by one thread is seen by readers in other threads; updatePhotoUrls
	 * sets it unless the model is terminated or parsing fails.
	 */
	volatile boolean isPhotosLoadComplete = false;
	/**
	 * Latch: once true it stays true, and only retryFailedDownloads can clear it.
	 */
	private volatile boolean isLoadingChildrenFinished = false;	
	
	@Override
	public void init(int rootOrder) {			
		super.init(rootOrder);
		
		// Valid means a tag, a userId or both are set.
		if (isValid()) {			
			initUserLayout();
			
			if (StringUtils.isEmpty(userLabelText))
				userLabelText = USER_NAME_PATTERN;
			
			userLabelFormat.verticalAlign = "top";
					
			instagram = new InstagramApi(appContext, tokenData);			
			String url = getUrl();
			
			// The handler is created only once, so calling init again keeps the first handler and
			// media collection.
			if ((getUpdateHandler() == null) && (url != null)) {
				cacheDir = "instagram/" + getCachePrefix() + "/";				
				// Converts itemDuration to milliseconds, so the default 10 becomes 10000.
				media = new WebMediaCollection("Instagram", cacheDir, getOrder(), itemDuration * 1000);
				media.setSatisfyLoadCompleteCount(2);			
				cacheName = cacheDir + "photolist.json";
				
				InstagramUpdateHandler updateHandler = new InstagramUpdateHandler(this, url, cacheName);
				setUpdateHandler(updateHandler);
				
				setUpdateInterval(getReloadIntervalMs());
			}
		} else {
			appContext.getLogger().error(this, "no valid instagram data");
		}
	}

	@Override
	public void setup(RootWidgetModel root, ContainerWidgetModel<?> parentWidget) {
		if (userLabelFormat == null)
			userLabelFormat = new TextFormatData();
		
		super.setup(root, parentWidget);		
		userLabelFormat.setScale(getModelScale());
	}
	
	private void initUserLayout() {
		boolean isTopLeft = StringUtils.equals(layoutId, "topleft");
		boolean isTopRight = StringUtils.equals(layoutId, "topright");
		boolean isBottomLeft = StringUtils.equals(layoutId, "bottomleft");
		
		isUserPicLeft = isTopLeft || isBottomLeft;
		isUserPicTop = isTopLeft || isTopRight;
	}

	private String getCachePrefix() {
		// When both are set, the tag wins; for example, widget id "w1" with userId "42" gives
		// "w1.user.42" and cacheDir "instagram/w1.user.42/".
		return isByTag() ? (getWidgetId() + ".tag." + 
				HttpBinaryUpdateHandler.createShortASCIICacheName(tag)) :
				getWidgetId() + ".user." + userId;
	}

	private void updatePhotoUrls(String responseText) {
		if (isTerminated())
			return;
		
		// Snapshot of the current images, keyed by data id; every entry still left in the map
		// after the loop below is absent from the new response.
		List<ModelElement> curModels = (List) media.copyItems();
		Map<String, SocialImage> elements = new HashMap<String, SocialImage>();
		
		for (ModelElement item : curModels) {
			item.markAccessed();
			SocialImage image = (SocialImage) item;
			elements.put(image.getData().getId(), image);
		}
		
		List<ISocialData> photos = parsePhotos(responseText);
		if (photos == null)
			return;
		
		List<ModelElement> mediaItems = new ArrayList<ModelElement>();
		boolean isModified = false;
		// replaced = known item that is reloaded because it was not completely loaded
		int replaced = 0;
		
		for (ISocialData photo : photos) {
			SocialImage image = elements.remove(photo.getId());
			
			// A known image that is fully loaded is kept and gets the fresh data; a partly loaded
			// one is rebuilt and counted as replaced.
			if ((image != null) && (image.isCompletelyLoaded())) {
				image.getData().assignSocialData(photo);				
				mediaItems.add(image);
				image.markAccessed();
				continue;
			}
			
			if (image != null)
				++replaced;
			
			image = new SocialImage(getRoot().getWidth(), getRoot().getHeight(), getWidth(), getHeight(), this, 
					userLabelText.replace(USER_NAME_PATTERN, photo.getUserName()),				
					media.getLabelPrefix(), media.getCachePrefix(), photo);
			image.setParent(this);
			image.setRoot(getRoot());
			mediaItems.add(image);
			image.init(getOrder());			
			image.markAccessed();
			isModified = true;
		}
		
		if (isLogDebug()) {
			int catchedDeleted = elements.size();
			int keeped = curModels.size() - catchedDeleted;
			// keeped includes the replaced items, so they are subtracted here; for example, 3 old
			// items with 1 dropped gives keeped 2, and 4 new items with 1 replaced gives 4-2-1 = 1
			// added.
			int catchedAdded = (mediaItems.size() - keeped - replaced);
			logTrace("instagram photos update: " + catchedAdded + " added," + 
				catchedDeleted + " removed, " + keeped + " retained " + replaced + " refreshed");
		}

		
		// terminate removed images
		for (SocialImage image : elements.values()) {
			image.deactivateUpdate();
			image.terminate();
		}
		
		// The media list is rebuilt only when at least one new image was created.
		if (isModified) {
			media.updateMediaItems((List) mediaItems, false);			
			media.activateUpdate();
			isPhotosLoadComplete  = true;
			IContentCacheManager cache = appContext.getCacheManager();
			// Removes cached files in cacheDir that are older than 20 minutes (1,200,000 ms).
			cache.cleanCacheDir(
					cache.getCachedFile(cacheDir), TimeProvider.currentTimeMillis() - 
					20 * 60000, false);
		}
				
		// Set even when nothing changed, so a response made only of known images still marks
		// loading as done.
		isPhotosLoadComplete = true;
	}	
	
	@Override
	public void activateUpdate() {
		if (media != null)
			media.activateUpdate();
		super.activateUpdate();
	}
	
	@Override
	public void activateUpdateIfExpired() {
		if (media != null)
			media.activateUpdateIfExpired();
		super.activateUpdateIfExpired();
	}

	@Override
	public void deactivateUpdate() {
		if (media != null)
			media.deactivateUpdate();
		super.deactivateUpdate();
	}

	private List<ISocialData> parsePhotos(String responseText) {
		IContentCacheManager cacheManager = AppContext.getInstance().getCacheManager();
		List<ISocialData> photos = null;
		// The read lock on the cached list is held while parsing and released in finally, even if
		// parsing throws.
		cacheManager.lockRead(cacheName);
		
		try {
			// The long cast avoids int overflow: 60 days is 5,184,000,000 ms, more than
			// Integer.MAX_VALUE.
			Long limitTime = maxDays > 0 ? TimeProvider.currentTimeMillis() - ((long)maxDays)*24*60*60*1000 : 0;
			photos = instagram.parsePhotoResults(responseText, maxEntries, limitTime, tag);
		} catch (Throwable e) {
			logError("error parsing Instagram result", e);
			dispatchFailure("error parsing Instagram result", e);
		} finally {
			cacheManager.unlockRead(cacheName);
		}
		
		return photos;
	}
	
	private int getReloadIntervalMs() {
		// setUpdateInterval takes an int, so values outside 1..Integer.MAX_VALUE, such as
		// 5,000,000,000, fall back to one hour.
		if ((refreshInterval == 0) || (refreshInterval < 0) || (refreshInterval > Integer.MAX_VALUE))
			refreshInterval = 3600000L;		// 60 minutes default
			
		return refreshInterval.intValue();		
	}
	
	private String getUrl() {
		String url = null;
	 		 	
		if (isByTag()) {
			// Tag mode asks for 200 entries and passes the tag on; parsePhotoResults later cuts
			// the result down to maxEntries.
			url = instagram.getRecentUserMediaUrl(tag, 200, userId, tokenData.token);
		} else 	if (isByUser()) {
			url = instagram.getRecentUserMediaUrl(null, maxEntries, userId, tokenData.token);
		} else {
			// With neither a tag nor a user, the method reports a failure and returns null, and
			// init then skips creating the handler.
			Exception e = new Exception("bad instagram data, no tag or user");
			dispatchFailure(e.getMessage(), e);
		}
		
		return url;
	}
		
	@Override
	public boolean isLoadingElementsFinished() {
		if (!isLoadingChildrenFinished) {
			// An error counts as finished; otherwise loading is finished only when the photo list
			// is parsed, the base elements are done and media exists and is done.
			isLoadingChildrenFinished = hasError() ? true :
				(isPhotosLoadComplete && super.isLoadingElementsFinished()) && 
					((media != null) ? media.isLoadingElementsFinished() : false);
		}
		return isLoadingChildrenFinished;
	}	

	@Override
	public void resetFailedDownloads() {
		if (media != null)
			media.resetFailedDownloads();		 
	}

	@Override
	public boolean retryFailedDownloads() {
		boolean isFinished = super.retryFailedDownloads();
		// Short-circuit: when the base call returns true, media.retryFailedDownloads is not
		// called.
		isFinished = isFinished || ((media != null) ? media.retryFailedDownloads() : true);		
		// The latch stays true only if it was already true and isFinished is false; in every other
		// case it is cleared and checked again.
		isLoadingChildrenFinished = isLoadingChildrenFinished ? !isFinished : false;
		return isFinished;
	}
	
	@Override
	public boolean isCompletelyLoaded() {
		// Without media the model is never completely loaded.
		return super.isCompletelyLoaded() && 
				(isPhotosLoadComplete && ((media != null) ? media.isCompletelyLoaded() : false));				
	}
	
	@Override
	public void getLoadingElements(List<ModelLoadInfo> elements) {
		super.getLoadingElements(elements);				
		// Media entries are added only after the model's own elements have finished, so the list
		// shows the current loading stage.
		if (super.isLoadingElementsFinished() && (media != null))
			media.getLoadingElements(elements);
	}	
	
	public WebMediaCollection getMedia() {
		return media;
	}
	
	public int getMediaItemDuraiton() {
		return itemDuration;
	}
	
	@Override
	public void markAccessed() {
		super.markAccessed();
		
		// Touches the cached photo list's access timestamp along with the model and its media.
		if (cacheName != null)
			AppContext.getInstance().getCacheManager().setAccessTimestamp(cacheName);
		
		if (media != null)
			media.markAccessed();
	}
	
	public boolean isByTag() {
		return (tag != null);
	}
	
	public boolean isByUser() {
		return (userId != null);
	}
	
	public boolean isValid() {
		return isByTag() || isByUser();
	}

	@Override
	
	public String getUserLabelText() {
		return userLabelText;
	}

	@Override
	
	public TextFormatData getUserLabelFormat() {
		return userLabelFormat;
	}

	@Override
	
	public Float getUserPicSize() {
		return userPicSize;
	}

	@Override
	
	public Float getUserOffsetX() {
		return userOffsetX;
	}

	@Override
	
	public Boolean getShowUserPic() {
		return showUserPic;
	}

	@Override
	
	public Boolean getShowUserLabel() {
		return showUserLabel;
	}

	@Override
	
	public String getLayoutId() {
		return layoutId;
	}

	@Override
	
	public boolean isUserPicLeft() {
		return isUserPicLeft;
	}

	@Override
	public boolean isUserPicTop() {
		return isUserPicTop;
	}

	@Override
	public Float getUserOffsetY() {
		return userOffsetY;
	}			
	
	
	/**
	 * Fetches the photo list URL into cacheFileName and passes each successful response body to
	 * updatePhotoUrls.
	 */
	static class InstagramUpdateHandler extends HttpUpdateHandler<InstagramWidgetModel> {

		public InstagramUpdateHandler(InstagramWidgetModel parentWidget, String url, String cacheFileName) {
			super(parentWidget, url, cacheFileName);
		}

		@Override
		protected void onLoadSuccess(String responseText) throws UpdateException {
			InstagramWidgetModel instagramWidget = getModel();
			instagramWidget.updatePhotoUrls(responseText);
		}				
	}
	
	@Override
	public synchronized void terminate(){
		// The base model is terminated first and then the media collection, under the model's
		// lock.
		super.terminate();		
		if (media != null)
			media.terminate();
	}

	@Override
	public String getDisplayName() {
		return "Instagram";
	}
}
