/*
 * Holds a Facebook access token with its app, user and expiry time, with Gson-exposed fields, and
 * answers whether it is still usable.
 */
package com.evbetia.player.model.widget.facebook;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;
import com.evbetia.player.util.TimeProvider;

import org.apache.commons.lang3.StringUtils;

public class FacebookTokenData extends ModelData {

	@Expose
	public String appId;
	
	@Expose
	public String token = "";
	
	@Expose
	public Long expireTime;
	
	@Expose
	public String userName;

	@Expose
	public String userId;

	public boolean isExpired() {
		return expiresIn(0);
	}
	
	public boolean expiresIn(long intervalMillis) {
		// expireTime is in epoch seconds, and the interval is cut to whole seconds. Example:
		// expiresInDays(2) tests expireTime - 172800 < now in seconds.
		return expireTime - (intervalMillis / 1000) < TimeProvider.currentTimeMillis() / 1000;
	}

	public boolean expiresInDays(long days) {
		return expiresIn(days * 1000l * 60l * 60l * 24l);
	}
	
	public boolean isValid() {
		// Usable means the user id, token and app id are all non-blank and the expiry time has not
		// passed.
		return StringUtils.isNotBlank(userId) && StringUtils.isNotBlank(token) && StringUtils.isNotBlank(appId) && !isExpired();
	}
	
	public String getUrlToken() {
		StringBuilder sb = new StringBuilder();
		sb.append("&access_token=").append(token);
		return sb.toString();
	}

	
}
