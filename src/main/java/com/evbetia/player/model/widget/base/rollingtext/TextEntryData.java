/*
 * Text entry with id, date, title and text.
 */
package com.evbetia.player.model.widget.base.rollingtext;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;

import java.util.Date;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class TextEntryData extends ModelData {
	
	@Expose public String id;
	@Expose public Date date;
	@Expose public String title;
	@Expose public String text;

	
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		// An exact class match is required, so a subclass instance is never equal to this class.
		if (obj != null && obj.getClass().equals(TextEntryData.class)) {
			TextEntryData data = (TextEntryData)obj;
			// When this entry has a non-empty id and a date, only id and date are compared.
			// Otherwise all four fields must match, with nulls counting as equal.
			if (!StringUtils.isEmpty(id) && date != null) {
				result = id.equals(data.id) && date.equals(data.date);
			} else {
				result = ObjectUtils.equals(id, data.id) &&
					ObjectUtils.equals(date, data.date) &&
					ObjectUtils.equals(title, data.title) &&
					ObjectUtils.equals(text, data.text);
			}
		}
		return result;
	}

}
