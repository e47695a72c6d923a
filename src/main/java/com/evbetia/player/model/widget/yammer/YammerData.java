/*
 * Holds a Yammer widget's settings, deserialized through the `@Expose` fields, and formats a
 * `YammerMessage` into title and body strings. The strings are built by walking lists of field
 * names, with a date printer created lazily from the configured date format.
 */
package com.evbetia.player.model.widget.yammer;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.ModelData;
import com.evbetia.player.model.widget.ClockWidgetModel;
import com.evbetia.player.model.widget.base.SocialMessageFormat;

import org.apache.commons.lang3.time.DatePrinter;

public class YammerData extends ModelData {	
	public static final String FIELD_MESSAGE = "message";
	public static final String FIELD_USER = "user";
	public static final String FIELD_DATE = "date";
	@Expose
	public String type = "messages";	
	@Expose
	public String[] titleFields = new String[] {FIELD_DATE, FIELD_USER};
	@Expose
	private String[] textFields = new String[] {FIELD_MESSAGE};	
	@Expose
	public int maxEntryCount = 10;
	@Expose
	private String dateFormat;
	@Expose
	public int reloadInterval = 5;
	@Expose
	private YammerTokenData tokenData;	
	@Expose
	SocialMessageFormat messageFormat;
	
	
	/**
	 * Built once from `dateFormat` on first use and reused afterwards.
	 */
	private DatePrinter parsedDateFormat = null; 
		
	public DatePrinter getDateFormat() {	
		if (parsedDateFormat == null) {			
			parsedDateFormat = ClockWidgetModel.getDateTimeFormat(dateFormat);
		}
		return parsedDateFormat;
	}

	/**
	 * Missing token data is logged with a stack trace and replaced by an empty `YammerTokenData`,
	 * so callers never receive null.
	 */
	public YammerTokenData getTokenData() {
		if (tokenData == null) {
			AppContext.logger().error(this, "no token data", new Exception());
			tokenData = new YammerTokenData();
		}
		return tokenData;
	}

	public String formatYammerText(YammerMessage message) {
		return formatYammerFields(message, textFields);		
	}
	
	public String formatYammerTitle(YammerMessage message) {
			return formatYammerFields(message, titleFields);		
	}

	/**
	 * Maps each field name to the user label with an '@', the formatted date, or the text, with
	 * one space between fields. A missing value or unknown name adds nothing but keeps its
	 * separator. For {date, user} with no user label, the output is the date followed by a
	 * trailing space.
	 */
	public String formatYammerFields(YammerMessage message, String[] fields) {
		// Makes sure the lazy date printer exists before a date field is formatted.
		if (parsedDateFormat == null) getDateFormat();
		StringBuilder buf = new StringBuilder();
		for (int  i = 0; i < fields.length; i++) {
			String fld = fields[i];
			if (FIELD_USER.equals(fld)) {
				String userName = message.getUserLabel();
				if (userName != null) {
					buf.append('@').append(userName);
				}
			} else if (FIELD_DATE.equals(fld)) {
				Long date = message.getDate();
				if (date != null) {
					buf.append(parsedDateFormat.format(date.longValue()));
				}				
			} else if (FIELD_MESSAGE.equals(fld)) {
				String text = message.getText();
				if (text != null) {
					buf.append(text);
				}
			}
			if (i < fields.length - 1) buf.append(' ');
		}
		return buf.toString();
	}		
	
	
}
