package com.evbetia.player.model.widget.instagram;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.validators.JsonHttpResponseValidator;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialMediaGroupWidgetModel;
import com.evbetia.player.util.TimeProvider;

import java.util.List;

/**
 * Slideshow of a user's recent Instagram photos, or of those with a tag. Like the Instagram
 * widget, tag mode fetches 200 recent items and picks the tagged ones while parsing.
 */
public class InstagramGroupWidgetModel extends SocialMediaGroupWidgetModel<InstagramGroupWidgetModel> {
	@Expose
	protected String tag;
	@Expose
	protected String userId;
	@Expose
	protected InstagramTokenData tokenData;

	InstagramApi instagram;
	String url;
	String cacheName;

	/**
	 * Without a tag or user id no handler is made and a failure is shown. Missing token data is
	 * logged and replaced by an empty one, as for the other social widgets.
	 */
	@Override
	public void init(int order) {
		if (isInitialized()) return;

		if (tokenData == null) {
			AppContext.logger().error(this, "no token data", new Exception());
			tokenData = new InstagramTokenData();
		}
		instagram = new InstagramApi(appContext, tokenData);
		url = getUrl();
		super.init(order);
		if (getUpdateHandler() == null && url != null) {
			cacheName = getCachePrefix() + "photolist.json";
			setUpdateHandler(new InstagramGroupUpdateHandler(this, url, cacheName));
			setUpdateInterval(getReloadIntervalMs());
		}
	}

	private String getUrl() {
		if (tag != null) {
			return instagram.getRecentUserMediaUrl(tag, 200, userId, tokenData.token);
		} else if (userId != null) {
			return instagram.getRecentUserMediaUrl(null, getMaxEntries(), userId, tokenData.token);
		}
		Exception e = new Exception("bad instagram data, no tag or user");
		dispatchFailure(e.getMessage(), e);
		return null;
	}

	/**
	 * Results that arrive after terminate are discarded by updateMediaWidgets.
	 */
	private void updatePhotos(String content) {
		updateMediaWidgets(parsePhotos(content));
	}

	/**
	 * The read lock on the cached list is held while parsing. A failure is logged and dispatched,
	 * and null keeps the current slides.
	 */
	private List<ISocialData> parsePhotos(String content) {
		IContentCacheManager cacheManager = AppContext.getInstance().getCacheManager();
		cacheManager.lockRead(cacheName);
		try {
			// maxDays is widened to long before multiplying; zero or less means no age limit.
			Long minTime = maxDays > 0 ? TimeProvider.currentTimeMillis() - ((long) maxDays) * 24 * 60 * 60 * 1000 : 0L;
			return instagram.parsePhotoResults(content, getMaxEntries(), minTime, tag);
		} catch (Throwable e) {
			logError("error parsing Instagram result", e);
			dispatchFailure("error parsing Instagram result", e);
		} finally {
			cacheManager.unlockRead(cacheName);
		}
		return null;
	}

	private String _genCachePrefix;

	/**
	 * Computed on first call and kept, e.g. "instagramGroup/" + widget id + ".tag." + tag name +
	 * "/".
	 */
	@Override
	protected String getCachePrefix() {
		if (_genCachePrefix == null) {
			_genCachePrefix = "instagramGroup/" + getWidgetId()
					+ (tag != null ? ".tag." + HttpBinaryUpdateHandler.createShortASCIICacheName(tag) : ".user." + userId)
					+ "/";
		}
		return _genCachePrefix;
	}

	@Override
	protected String getLabelPrefix() {
		return "Instagram";
	}

	static class InstagramGroupUpdateHandler extends HttpUpdateHandler<InstagramGroupWidgetModel> {

		public InstagramGroupUpdateHandler(InstagramGroupWidgetModel model, String url, String cacheName) {
			super(model, url, cacheName);
			// The response is checked as JSON before onLoadSuccess gets it.
			setResponseValidator(new JsonHttpResponseValidator(null));
		}

		@Override
		protected void onLoadSuccess(String content) throws UpdateException {
			getModel().updatePhotos(content);
		}
	}
}
