/*
 * Holds a clock widget's settings and builds the date printer for its text. init runs its body
 * once per instance, after the parent's init. It caches the still-mode flag and a printer built
 * from the inherited text, used as a pattern, so a second init call picks up no changes. The
 * static getDateTimeFormat maps the one-character codes 0, 1 and 2 to preset styles. It maps text
 * starting with "Time ago" to a shared relative-time printer, and anything else to a
 * FastDateFormat pattern in the resolved time zone and the default locale.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.widget.base.TimeZoneData;
import com.evbetia.player.util.StringDateUtil;
import com.evbetia.player.util.TimeProvider;

import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DatePrinter;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public class ClockWidgetModel extends TextWidgetModel {
    public static final String CLOCK_MODE_STILL = "still";
    public static final String TIME_AGO_FORMAT = "Time ago";

    /**
     * One instance is shared by every model; it keeps no state, because each call reads the
     * current time when it formats.
     */
    private static DatePrinter timeAgoFormat = new ClockWidgetModel.TimeAgoFormat();
    /**
     * One-character codes accepted by getDateTimeFormat for the preset short, medium and long
     * styles.
     */
    public static final char TIME_SHORT_DEFAUL_FORMAT = '0';
    public static final char TIME_MEDIUM_DEFAUL_FORMAT = '1';
    public static final char TIME_LONG_DEFAUL_FORMAT = '2';

    @Expose
    public Long constantDate = null;
    @Expose
    public String locale = null;
    @Expose
    public String clockMode = null;
    @Expose
    public int offset;
    @Expose
    public TimeZoneData timeZoneData = null;

    DatePrinter format;

    boolean isStillClock = false;

    @Override
    public void init(int order) {
        // Repeat calls return at once, so the flag and printer are computed only on the first
        // call.
        if (isInitialized()) return;
        super.init(order);

        // Only the exact string "still" turns on still mode; null or any other value leaves it
        // off.
        isStillClock = CLOCK_MODE_STILL.equals(clockMode);
        format = getDateTimeFormat(text, timeZoneData);
    }


    public DatePrinter getDateTimeFormat() {
        return format;
    }


    /**
     * Shifts the current time by offset whole days and keeps the time of day; offset -1 gives the
     * same moment yesterday.
     */
    public Date getTime() {
        return DateUtils.addDays(new Date(), offset);
    }

    /**
     * Every format overload ends in format(long), which labels how long ago the instant was
     * against TimeProvider's current time, so the same instant prints differently as time passes.
     * It has no pattern, time zone or locale, so those getters return null.
     */
    public static class TimeAgoFormat implements DatePrinter {

        @Override
        public String format(long millis) {
            return StringDateUtil.getTimeAgoLabel(millis, TimeProvider.currentTimeMillis(), null);
        }

        @Override
        public String format(Date date) {
            return format(date.getTime());
        }

        @Override
        public String format(Calendar calendar) {
            return format(calendar.getTimeInMillis());
        }

        @Override
        public StringBuffer format(long millis, StringBuffer buf) {
            buf.append(format(millis));
            return buf;
        }

        @Override
        public StringBuffer format(Date date, StringBuffer buf) {
            buf.append(format(date));
            return buf;
        }

        @Override
        public StringBuffer format(Calendar calendar, StringBuffer buf) {
            buf.append(format(calendar));
            return buf;
        }

        @Override
        public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
            return toAppendTo;
        }

        @Override
        public String getPattern() {
            return null;
        }

        @Override
        public TimeZone getTimeZone() {
            return null;
        }

        @Override
        public Locale getLocale() {
            return null;
        }
    };


    public static DatePrinter getDateTimeFormat(String pattern) {
        return getDateTimeFormat(pattern, null);
    }

    public static DatePrinter getDateTimeFormat(String pattern, TimeZoneData timeZoneData) {
        final TimeZone timeZone = getTimeZone(timeZoneData);
        // A null pattern becomes code 0, giving short date and short time. A one-character pattern
        // other than 0, 1 or 2 falls out of the switch and is used as a FastDateFormat pattern
        // below. "1" gives full date with medium time.
        if (pattern == null) pattern = "0";
        if (pattern != null) {
            if (pattern.length() == 1) {
                switch (pattern.charAt(0)) {
                    case TIME_SHORT_DEFAUL_FORMAT:
                        return FastDateFormat.getDateTimeInstance(FastDateFormat.SHORT, FastDateFormat.SHORT, timeZone);
                    case TIME_MEDIUM_DEFAUL_FORMAT:
                        return FastDateFormat.getDateTimeInstance(FastDateFormat.FULL, FastDateFormat.MEDIUM, timeZone);
                    case TIME_LONG_DEFAUL_FORMAT:
                        return FastDateFormat.getDateTimeInstance(FastDateFormat.FULL, FastDateFormat.FULL, timeZone);
                }
            }
            else if (pattern.startsWith(TIME_AGO_FORMAT)) {
                return timeAgoFormat;
            }
        }

        // Any other text is a FastDateFormat pattern; "HH:mm" prints 14:05.
        return FastDateFormat.getInstance(pattern, timeZone, Locale.getDefault());
    }

    /**
     * Uses the zone named in timeZoneData, else the JVM default; TimeZone.getTimeZone returns GMT
     * for a name it does not recognize instead of failing.
     */
    private static TimeZone getTimeZone(TimeZoneData timeZoneData) {
        TimeZone timeZone;
        // check if we have specific zone
        if (timeZoneData != null && timeZoneData.name != null)
            timeZone = TimeZone.getTimeZone(timeZoneData.name);
        else
            timeZone = TimeZone.getDefault();
        return timeZone;
    }


    public boolean isStillClock() {
        return isStillClock;
    }


}
