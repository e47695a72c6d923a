package com.evbetia.player.model.widget.yammer;

import com.evbetia.player.model.widget.facebook.FacebookTokenData;

/**
 * Yammer access from the content, read like the other social tokens. YammerApi sends both
 * values, as given, with every backend proxy request.
 */
public class YammerTokenData extends FacebookTokenData {

	public String getUserId() {
		return userId;
	}

	public String getToken() {
		return token;
	}
}
