/*
 * Identifies a player configuration by key, name and modification time, and round-trips that
 * identity through a text form of quoted key:"value" pairs. Equality and hashing use only key and
 * modified, so two infos with the same key and time but different names are equal. Blank text
 * yields all-null fields. A blank key keeps name and modified but leaves key and the text form
 * null.
 */
package com.evbetia.player.model.conf;

import com.evbetia.player.util.Objects;
import com.evbetia.player.util.Strings;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PlayerConfInfo {
	final String infoData;
	final String key; 
	final Long modified;
	final String name;
	public PlayerConfInfo(String str) {
	    if (!StringUtils.isBlank(str)) {
    	    try {
    	        infoData = str;
    	        String data = str;
    	        // Stripping the final quote lets the split below use '",' between pairs and ':"'
    	        // inside a pair, so key:"a",name:"b" yields key=a and name=b.
    	        if (data.charAt(data.length() - 1) == '\"') {
    	            data = data.substring(0, data.length() - 1);
    	        }
    	        final Map<String, String> values = Strings.splitWithKeyValue(data, "\",", ":\"");
    	        
    	        key = values.get("key");
    	        name = values.get("name");
    	        String modifiedText = values.get("modified");
    	        modified = !StringUtils.isBlank(modifiedText) ? Long.parseLong(modifiedText) : null;
            } catch (Throwable t) {
                throw new RuntimeException("bad configuration: " + str + ", error: " + t, t);
            }
	    } else {
	        infoData = key = null;
	        name = null;
	        modified = null;
	    }
	}
	public PlayerConfInfo(String key, String name, Long modified) {
		this.name = name;
		this.modified = modified;
		if (!StringUtils.isBlank(key)) {
			this.key = key;
			this.infoData =
				"key:\"" + key + "\"," +
				"name:\"" + (name != null ? name.replace("\"", "'") : "") + "\"," +
				"modified:\"" + (modified != null ? modified : "") + "\""
				; 
		} else {
			this.key = null;
			this.infoData = null;
		}
	}
	public String getInfoData() {
		return infoData;
	}
	public String getKey() {
		return key;
	}
	public String getLabel() {
		return name != null ? name : key != null ? key : "";
	}
	public Long getModified() {
		return modified;
	}
	@Override
	public boolean equals(Object obj) {
	    if (obj instanceof PlayerConfInfo) {
            final PlayerConfInfo info = (PlayerConfInfo)obj;
            return StringUtils.equals(key, info.key) && Objects.equal(modified, info.modified);
	    }
	    return false;
	}
	@Override
	public int hashCode() {
	    return Objects.hashCode(key, modified);
	}
	public boolean isNewerThan(PlayerConfInfo info) {
	    // An info with a time is newer than one without a time, and an info without a time is
	    // never newer.
	    return modified != null && (info.modified == null || modified > info.modified);
	}
    public boolean isSameId(PlayerConfInfo info) {
        return StringUtils.equals(key, info.key);
    }
	
}
