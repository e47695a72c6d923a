/*
 * Builds an embed page URL from a channel id before the first init and shows it through the
 * webpage widget.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;

import org.apache.commons.lang.StringUtils;

public class UstreamWidgetModel extends WebpageWidgetModel {

	@Expose
	private String channelId;
	@Expose
	private Boolean showDebugInfo;

	String url = null;

	@Override
	public void init(int order) {
		// Built only while uninitialized and unset. An empty channel id gives an empty URL.
		if (!isInitialized() && url == null) {
			if (!StringUtils.isEmpty(channelId))
				url = "http://www.ustream.tv/embed/" + getChannelId() + "?autoplay=true&controls=false&showtitle=false";
			else
				url = "";
			super.setUrl(url);
		}

		super.init(order);
	}

	public String getChannelId() {
		return channelId;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public boolean isShowDebugInfo() {
		// A missing (null) value counts as false.
		return showDebugInfo != null && showDebugInfo;
	}
}
