/*
 * Parses feed date strings. It first tries a list of English-locale SimpleDateFormat patterns,
 * then XML Schema dateTime through DatatypeConverter, and, when asked, falls back to the current
 * time. A trailing Z is rewritten to " UTC" before matching. Each pattern that succeeds moves to
 * the front of this instance's list, so a feed using one format matches on the first try
 * afterwards. Because that list and the SimpleDateFormat objects change during parsing, use each
 * instance from one thread at a time.
 */
package com.evbetia.player.model.widget.rss;

import com.evbetia.player.app.conf.AppContext;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringUtils;

public class RssDateParser {
	
	private static final String[] datePatterns = {//
		"EEE, dd MMM yyyy HH:mm:ss zzz",//
		"EEE, dd MMM yyyy HH:mm Z",//
		"EEE, dd MMM yyyy HH:mm:ss Z",//
		"yyyy-MM-dd'T'HH:mm:ss.SSS Z", //
		"yyyy-MM-dd'T'HH:mm:ssz",//
		"yyyy-MM-dd'T'HH:mm:ssZz",//
		"EEEE, dd-MMM-yy HH:mm:ss zzz",// 
		"EEE MMM d HH:mm:ss yyyy", // Fri Feb 28 09:45:22 2014.
		"EEE, d MMM yyyy HH:mm:ss",// Thu, 6 Mar 2014 11:51:07
		"EEE, d MMM yyyy", // Thu, 6 Mar 2014
		"yyyy-MM-dd'T'HH:mm:ss'Z' HH:mm", // 2014-08-20T09:19:00Z 04:30
		"MM/dd/yyyy hh:mm:ss a", // 09/02/2014 4:01:04 PM
	};
	
	/**
	 * Two-digit years land in the hundred years starting from this date, so "14" parses as 2014
	 * and "99" as 2099, never 1999.
	 */
	private static final Date CENTURY_START = new GregorianCalendar(2001, Calendar.FEBRUARY, 1).getTime();

	private final LinkedList<DateFormat> dateFormats;
	
	public RssDateParser() {
		this.dateFormats = new LinkedList<>();
		for (int i = 0; i < datePatterns.length; i++) {
			final SimpleDateFormat sdf = new SimpleDateFormat(datePatterns[i], Locale.ENGLISH);
			sdf.set2DigitYearStart(CENTURY_START);
			this.dateFormats.add(sdf);
		}
	}
	
	public Date parseDateString(String str) {
		return parseDateString(str, true);
	}
	
	public Date parseDateString(String str, boolean orCurrentDate) {
		Date date = null;
		// Blank strings, and strings of two characters or fewer, skip all parsing and go straight
		// to the fallback.
		if (!StringUtils.isBlank(str) && str.length() > 2) {
			// A trailing Z, along with any whitespace before it, becomes " UTC", e.g.
			// "2014-08-20T09:19:00Z" becomes "2014-08-20T09:19:00 UTC".
			if (str.charAt(str.length() - 1) == 'Z') {
				int idx = str.length() - 1;
				while (idx >= 1 && Character.isWhitespace(str.charAt(idx - 1))) {
					--idx;
				}
				str = str.substring(0, idx) + " UTC";
			}
			final Iterator<DateFormat> it = dateFormats.iterator();
			while (it.hasNext()) {
				final DateFormat format = it.next();
				try {
					date = format.parse(str);
					// move the matching format to the front so it is tried first next time
					if (dateFormats.getFirst() != format) {
						it.remove();
						dateFormats.addFirst(format);
					}
					break;
				} catch (ParseException e) {
					// ok
				}
			}
			if (date == null) {
				try {
					date = DatatypeConverter.parseDateTime(str).getTime();
				} catch (Throwable t) {
					AppContext.logger().warn(this, "can't parse date " + str + " " + t);
				}
			}
		}
		if (date == null && orCurrentDate) {
			AppContext.logger().error(this, "error parsing rss date '" + str + "', using current date");
			return new Date();
		}
		return date;
	}
}
