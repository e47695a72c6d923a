/*
 * Placeholder playlist item for an entry that could not become a real item; it carries an error
 * message. When the raw JSON is supplied, the constructor copies the playlist key, the start and
 * expiry dates and the recurrence fields from it. Each field is read leniently: an absent,
 * JSON-null or malformed value becomes null, and a malformed value is also logged.
 */
package com.evbetia.player.model.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;

import org.apache.commons.lang.StringUtils;

public class ErrorItem extends PlaylistItem<ErrorItem> {

	String errorText;
	
	public ErrorItem(String key, String errorText) {
		this(key, errorText, null);
	}
	
	public ErrorItem(String key, String errorText, JsonObject jsonObj) {
		setCreativeKey(key);
		setErrorText(errorText);
		
		if (jsonObj != null) {
			setPlaylistKey(getJsonString("playlistKey", jsonObj));
			this.expireDate = getJsonString("expireDate", jsonObj);
			this.startDate = getJsonString("startDate", jsonObj);
			this.startReccurenceTime = getJsonInt("startReccurenceTime", jsonObj);
			this.expireReccurenceTime = getJsonInt("expireReccurenceTime", jsonObj);
			this.selectedReccurenceDays = getJsonInt("selectedReccurenceDays", jsonObj);
		}
	}
	
	private static String getJsonString(String key, JsonObject json) {
		try {
			JsonElement elem = json.get(key);
			// A present but JSON-null element is treated the same as an absent one, because
			// getAsString on it would throw.
			return elem != null && !elem.isJsonNull() ? elem.getAsString() : null;
		} catch (Exception ex) {
			AppContext.logger().error(ErrorItem.class, "error parsing entry for error item", ex);
		}
		return null;
	}
	
	private static Integer getJsonInt(String key, JsonObject json) {
		try {
			JsonElement elem = json.get(key);
			// A non-numeric value makes getAsInt throw, which the catch below turns into a logged
			// null.
			return elem != null && !elem.isJsonNull() ? elem.getAsInt() : null;
		} catch (Exception ex) {
			AppContext.logger().error(ErrorItem.class, "error parsing entry for error item", ex);
		}
		return null;
	}
	
	@Override
	public synchronized boolean hasError() {
		return errorText != null;
	}

	@Override
	public synchronized String getErrorText() {
		return errorText != null ? errorText : "";
	}

	@Override
	public synchronized void setErrorText(String errorText) {
		// Empty or null text is stored as null, so hasError then returns false and getErrorText
		// returns "".
		this.errorText = StringUtils.isEmpty(errorText) ? null : errorText;
	}

	@Override
	public Type getType() {
		return Type.ERROR;
	}

	@Override
	public void getDownloadStatus(DownloadStatusSnapshot snapshot) {
		
	}

}
