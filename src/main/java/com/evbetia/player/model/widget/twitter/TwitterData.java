/*
 * Settings for a Twitter widget filled from JSON: query, entry limit, reload interval, date
 * format, token and field lists. The lists set which parts of a tweet make up its title and its
 * text. formatTwitterFields joins the chosen parts of a TwitterEntry with spaces. It uses a date
 * printer that is built once from dateFormat and then cached.
 */
package com.evbetia.player.model.widget.twitter;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.ModelData;
import com.evbetia.player.model.widget.ClockWidgetModel;
import com.evbetia.player.model.widget.base.SocialMessageFormat;

import org.apache.commons.lang3.time.DatePrinter;

public class TwitterData extends ModelData {
	public static final String FIELD_MESSAGE = "message";
	public static final String FIELD_DATE = "date";
	public static final String FIELD_USER = "user";

	@Expose
	public String query = "#nasa";
	@Expose
	public String[] titleFields = { FIELD_DATE, FIELD_USER };
	@Expose
	private String[] textFields = {FIELD_MESSAGE};
	@Expose
	public int maxEntryCount = 10;
	@Expose
	public int reloadInterval = 5;
	@Expose
	private String dateFormat;
	@Expose
	private TwitterTokenData tokenData;
	@Expose
	SocialMessageFormat messageFormat;

	/**
	 * Not exposed to JSON; built lazily from dateFormat by getDateFormat.
	 */
	private DatePrinter parsedDateFormat = null;

	public TwitterData() {
	}

	public DatePrinter getDateFormat() {
		// Built only once, so a dateFormat changed later is not picked up while the cached printer
		// exists.
		if (parsedDateFormat == null) {
			parsedDateFormat = ClockWidgetModel.getDateTimeFormat(dateFormat);
		}
		return parsedDateFormat;
	}

	public TwitterTokenData getTokenData() {
		if (tokenData == null) {
			// The new Exception only records the call stack in the log. The empty token made next
			// is kept, so later calls return it without logging again.
			AppContext.logger().error(this, "no token data", new Exception());
			tokenData = new TwitterTokenData();
		}
		return tokenData;
	}

	public String formatTwitterText(TwitterEntry entry) {
		return formatTwitterFields(entry, textFields);
	}

	public String formatTwitteTitle(TwitterEntry entry) {
		return formatTwitterFields(entry, titleFields);
	}

	public String formatTwitterFields(TwitterEntry entry, String[] fields) {
		// Makes sure the printer exists before a date field is formatted.
		if (parsedDateFormat == null) {
			getDateFormat();
		}
		StringBuilder s = new StringBuilder();
		for (int i = 0, length = fields.length; i < length; i++) {
			String fieldName = fields[i];

			if (FIELD_USER.equals(fieldName)) {
				String str = entry.getUserLabel();
				if (str != null) {
					s.append('@').append(str);
				}
			} else if (FIELD_DATE.equals(fieldName)) {
				Long date = entry.getDate();
				if (date != null) {
					s.append(parsedDateFormat.format(date));
				}
			} else if (FIELD_MESSAGE.equals(fieldName)) {
				String message = entry.getText();
				if (message != null) {
					s.append(message);
				}
			}
			// A space follows every field but the last, even when the field added nothing or has
			// an unknown name. For example, the title fields date and user with no user label give
			// the date followed by a trailing space.
			if (i < length - 1) {
				s.append(' ');
			}
		}
		return s.toString();
	}

}
