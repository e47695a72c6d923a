/*
 * Playlist item that is either read from exported playlist JSON or built for imported files, then
 * serialized with the channel. Items sort by orderKey through IOrderedKey. adjustForPlayerItem,
 * called after the order and playlist keys are set, moves a distinct file key into creativeKey,
 * keeps the old value as creativeRefKey, and fills the event type list from the
 * semicolon-separated string.
 */
package com.evbetia.player.offline;

import com.evbetia.player.util.TimeProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

/**
 * Only creativeKey, creativeRefKey, fileKey, orderKey, playlistKey, duration (seconds) and the
 * event types are stored; the other setters drop their values.
 */
@XmlRootElement
class PlaylistItemDTO implements IOrderedKey {
	private String creativeKey;
	private String creativeRefKey;
	private String fileKey;
	private Long orderKey;
	private String playlistKey;
	private Long duration;
	/**
	 * Semicolon-separated event types, split into eventTypesList by adjustForPlayerItem.
	 */
	private String eventTypes;
	private List<String> eventTypesList = new ArrayList<String>();

	public PlaylistItemDTO() {
		TimeProvider.currentTimeMillis();
	}

	public String getCreativeKey() {
		return creativeKey;
	}

	public void setCreativeKey(String creativeKey) {
		this.creativeKey = creativeKey;
	}

	@Override
	public Long getOrderKey() {
		return orderKey;
	}

	public void setOrderKey(Long orderKey) {
		this.orderKey = orderKey;
	}

	// ------------------------------------------------------------------
	// these properties are not used here
	public void setCollectStatistics(Boolean val) {
		// do nothing
	}

	public void setPlaylistKey(String playlistKey) {
		this.playlistKey = playlistKey;
	}

	public void setFileKey(String fileKey) {
		this.fileKey = fileKey;
	}

	public void setCreativeLabel(String creativeLabel) {
		// do nothing
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

	public void setStartDate(String status) {
		// ignore
	}

	public void setExpireDate(String status) {
		// ignore
	}

	public void setSelectedReccurenceDays(Integer selectedReccurenceDays) {
		// ignore
	}

	public void setStartReccurenceTime(Integer startReccurenceTime) {
		// ignore
	}

	public void setExpireReccurenceTime(Integer expireReccurenceTime) {
		// ignore
	}

	/**
	 * A null or blank string gives an empty list; otherwise the split gives a fixed-size list, for
	 * example "a;b" becomes [a, b].
	 */
	public List<String> getEventTypesAsList() {
		List<String> eventTypesList = new ArrayList<String>();
		if (StringUtils.isNotBlank(eventTypes))
			eventTypesList = Arrays.asList(eventTypes.split(";"));
		return eventTypesList;
	}

	public void adjustForPlayerItem() {
		// For example, creativeKey "c1" with fileKey "f1" gives creativeRefKey "c1" and
		// creativeKey "f1"; since creativeRefKey is then set, a second call changes nothing, and
		// equal keys or a null fileKey leave both keys untouched.
		if (fileKey != null && creativeRefKey == null && !StringUtils.equals(creativeKey, fileKey)) {
			creativeRefKey = creativeKey;
			creativeKey = fileKey;
		}
		// Only fills the list while it is still empty, so a list that already has entries is kept.
		if (eventTypesList.isEmpty() && !StringUtils.isBlank(eventTypes))
			eventTypesList = getEventTypesAsList();
	}
	// ------------------------------------------------------------------
}
