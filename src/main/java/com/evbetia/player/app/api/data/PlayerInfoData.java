package com.evbetia.player.app.api.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Player info as sent between processes: flattened to a list of strings in the fixed order of
 * FIELDS, or to a name/value map for the console.
 */
public class PlayerInfoData {

	static final String[] FIELDS = {"playerId", "playerName", "screenKey", "deviceName", "osName",
			"osVersion", "playerVersion", "playerBrand", "playerType", "address", "playState"};

	public String playerId;
	public String playerName;
	public String screenKey;
	public String deviceName;
	public String osName;
	public String osVersion;
	public String playerVersion;
	public String playerBrand;
	public String playerType;
	public String address;
	public String playState;

	public PlayerInfoData() {
	}

	String[] values() {
		return new String[] {playerId, playerName, screenKey, deviceName, osName,
				osVersion, playerVersion, playerBrand, playerType, address, playState};
	}

	public List<String> toListFromFields() {
		List<String> ret = new ArrayList<String>(FIELDS.length);
		for (String value : values()) {
			ret.add(value);
		}
		return ret;
	}

	/**
	 * Reads the values in FIELDS order; missing trailing values stay null.
	 */
	public PlayerInfoData fromListToFields(List<String> list) {
		String[] v = new String[FIELDS.length];
		for (int i = 0; i < v.length && i < list.size(); i++) {
			v[i] = list.get(i);
		}
		playerId = v[0];
		playerName = v[1];
		screenKey = v[2];
		deviceName = v[3];
		osName = v[4];
		osVersion = v[5];
		playerVersion = v[6];
		playerBrand = v[7];
		playerType = v[8];
		address = v[9];
		playState = v[10];
		return this;
	}

	public Map<String, Object> toMapFromFields() {
		Map<String, Object> ret = new LinkedHashMap<String, Object>();
		String[] v = values();
		for (int i = 0; i < FIELDS.length; i++) {
			ret.put(FIELDS[i], v[i]);
		}
		return ret;
	}
}
