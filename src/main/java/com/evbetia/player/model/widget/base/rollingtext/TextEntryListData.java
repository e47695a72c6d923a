/*
 * Holder for a list of text entries. The list constructor copies the given list, while getEntries
 * returns the internal list itself, so changes made through it affect this object.
 */
package com.evbetia.player.model.widget.base.rollingtext;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;

import java.util.ArrayList;
import java.util.List;

public class TextEntryListData extends ModelData {
	
	@Expose private List<TextEntryData> entries;


	public TextEntryListData() {
		entries = new ArrayList<TextEntryData>();
	}

	public TextEntryListData(List<TextEntryData> entries) {
		this.entries = new ArrayList<TextEntryData>(entries);
	}


	public List<TextEntryData> getEntries() {
		return entries;
	}
	
	
}
