package com.evbetia.player.model.widget.yammer;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.validators.JsonHttpResponseValidator;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.model.widget.base.ContainerWidgetModel;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialAudit;
import com.evbetia.player.model.widget.base.SocialMessageFormat;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextWidgetModel;
import com.evbetia.player.model.widget.base.rollingtext.TextEntryData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;

/**
 * Rolling text of Yammer messages, fetched through the backend proxy and cached. The cached
 * response is reparsed after every successful download.
 */
public class YammerScrollWidgetModel extends RollingTextWidgetModel<YammerScrollWidgetModel> {
	@Expose private YammerData yammerData;

	YammerApi yammerApi;
	String cacheName = null;
	private List<TextEntryData> entries;

	public YammerScrollWidgetModel() {
		yammerData = new YammerData();
	}

	/**
	 * Runs once: an existing update handler means init has already run. Like the Yammer group,
	 * the widget shows an error and gets no updater when "yammer.enabled" is false.
	 */
	@Override
	public void init(int order) {
		super.init(order);
		if (getUpdateHandler() != null) return;
		if (!appContext.getEnvConf().getBool("yammer.enabled", Boolean.TRUE)) {
			setErrorText("Yammer is not supported in this version, please upgrade player");
			return;
		}

		yammerApi = new YammerApi(appContext, getRoot().getKey(), yammerData.getTokenData());
		CharSequence source = yammerApi.getMessagesSource(yammerData.type, getMaxEntryCount());
		cacheName = "yammerScroll." + HttpBinaryUpdateHandler.createCacheName(source.toString());
		HttpBinaryUpdateHandler<YammerScrollWidgetModel> updateHandler = new HttpBinaryUpdateHandler<YammerScrollWidgetModel>(this, source, cacheName, true, new JsonHttpResponseValidator(null));
		setUpdateHandler(updateHandler);
		// reloadInterval is in minutes; 5 gives 300000 ms.
		setUpdateInterval(yammerData.reloadInterval * 60 * 1000);
		updateHandler.setRetryDownloadsEnabled(false);
		updateHandler.setOnLoadSuccessHandler(new YammerScrollUpdateHandler());
	}

	@Override
	public void setup(RootWidgetModel rootWidget, ContainerWidgetModel<?> parentWidget) {
		super.setup(rootWidget, parentWidget);
		if (yammerData.messageFormat != null) {
			yammerData.messageFormat.setScale(getModelScale());
		}
	}

	/**
	 * A count of zero or less falls back to 10 messages, as in YammerApi.
	 */
	private int getMaxEntryCount() {
		return yammerData.maxEntryCount > 0 ? yammerData.maxEntryCount : 10;
	}

	/**
	 * Entries are replaced and the content rebuilt only when they differ; a failed parse keeps
	 * the current ones.
	 */
	private void updateYammer() {
		List<TextEntryData> items = loadYammer();
		if (items == null) {
			return;
		}
		if (!ObjectUtils.equals(entries, items)) {
			entries = items;
			prepareContent(items, false);
			dispatchUpdate(258);
		} else if (isLogDebug()) {
			logDebug("yammer '" + cacheName + "' not changed");
		}
	}

	/**
	 * The read lock covers the whole parse and is released in finally.
	 */
	private List<TextEntryData> loadYammer() {
		AppContext.getInstance().getCacheManager().lockRead(cacheName);
		try {
			File file = AppContext.getInstance().getCacheManager().getCachedFile(cacheName);
			return parseYammer(file);
		} catch (Throwable e) {
			logError("error parsing yammer", e);
			dispatchFailure("error parsing yammer", e);
		} finally {
			AppContext.getInstance().getCacheManager().unlockRead(cacheName);
		}
		return null;
	}

	/**
	 * Messages blocked by the social audit are left out.
	 */
	private List<TextEntryData> parseYammer(File file) throws IOException {
		int maxEntries = getMaxEntryCount();
		List<YammerMessage> messages = yammerApi.parseMessages(file, maxEntries);
		List<ISocialData> playable = SocialAudit.removeUnplayable(messages, maxEntries, getRoot().getSocialAuditType());
		List<TextEntryData> items = new ArrayList<TextEntryData>(playable.size());
		for (ISocialData social : playable) {
			YammerMessage message = (YammerMessage) social;
			TextEntryData item = new TextEntryData();
			item.id = message.getId();
			item.date = new Date(message.getDate());
			item.title = yammerData.formatYammerTitle(message);
			item.text = yammerData.formatYammerText(message);
			items.add(item);
		}
		return items;
	}

	/**
	 * The message format, when it sets anything, styles hashtags, mentions and links in each
	 * message's text.
	 */
	@Override
	protected TextFormatData.IContentFormatter getEntryTextFormatter() {
		SocialMessageFormat messageFormat = yammerData.messageFormat;
		return messageFormat != null && !messageFormat.isEmpty() ? messageFormat : null;
	}

	public static class YammerScrollUpdateHandler implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<YammerScrollWidgetModel> {
		@Override
		public void onLoadSuccess(HttpBinaryUpdateHandler<YammerScrollWidgetModel> handler, boolean hasData, boolean fallbackToCache) throws UpdateException {
			handler.getModel().updateYammer();
		}
	}
}
