/*
 * Parses and tests the date and time values that drive scheduling: text timestamps of the form
 * yyyy-MM-dd HH:mm:ss, seconds-of-day ranges, weekday bitmasks and sets of HH:MM entries.
 * stringToDate splits a timestamp with a regex, parses the time part through parseTime, then
 * writes year, month and day onto the result; isCurrentDateBeetwen builds on it. Seconds-of-day
 * values become today's Date through secToDayTime before isTimeWithinRecurrenceTime compares them.
 * getNextScheduleHourEntry picks the next entry from a sorted copy of the schedule, and
 * getNextScheduleHourTime moves the given Calendar to it. The remaining methods format times and
 * build localized "time ago" labels.
 */
package com.evbetia.player.util;

import com.evbetia.player.app.conf.AppContext;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.FastDateFormat;

public class StringDateUtil {
    
    /** <year>-<month>-<day> <hour:min:sec> */
    private static Pattern dateTimePattern = Pattern.compile("(\\d{4}?)-(\\d{2}?)-(\\d{2}?) (.*)");
    
    /**
     * Parses only the time of day, so fields the pattern lacks keep their epoch defaults and
     * stringToDate has to set the date part afterwards.
     */
    private static FastDateFormat timePattern = FastDateFormat.getInstance("HH:mm:ss", Locale.getDefault());
    /**
     * FastDateFormat instances can be shared across threads, which is why these formatters are
     * single static instances used by formatTime and formatDateTime.
     */
    public static final FastDateFormat clockTimeFormat = FastDateFormat.getInstance("HH:mm:ss:SSS");
    public static final FastDateFormat clockDateTimeFormat = FastDateFormat.getInstance("dd/MM/yy HH:mm:ss:SSS");
    
    /**
     * Any parse failure is logged and turned into null, so callers must check the result rather
     * than catch an exception.
     */
    private static Date parseValue(String str, FastDateFormat format) {
        try {
            return format.parse(str);
        } catch (Exception e) {
            AppContext.logger().error(StringDateUtil.class, "error parsing date/time " + str
                    + " with format " + format + ", " + e);
        }
        return null;
    }
    
    /**
     * Returns null, after logging, when the text does not match the pattern, when the time part
     * fails to parse, or on any other throwable, including null input. A null time from parseTime
     * makes setYear throw, and that also lands in the catch.
     */
    public static Date stringToDate(String str) {
        try {
            Matcher m = dateTimePattern.matcher(str);
            if (! m.matches()) {
                AppContext.logger().error(StringDateUtil.class, "error parsing date/time " + str);
                return null;
            }
            // Groups 1 to 3 hold exactly four, two and two digits; the reluctant ? on a fixed
            // count changes nothing. Group 4 is the rest of the text after the space and goes to
            // the HH:mm:ss parser.
            int y = Integer.parseInt(m.group(1));
            int mon = Integer.parseInt(m.group(2));
            int d = Integer.parseInt(m.group(3));
            String timeStr = m.group(4);
            Date date = parseTime(timeStr);
            // This ugliness is wide spread in Java world
            date.setYear(y - 1900);
            // java.util.Date months are zero based
            date.setMonth(mon - 1);
            // Out-of-range values such as month 13 or day 32 are not rejected here; java.util.Date
            // rolls them over into the following month or year.
            date.setDate(d);
            return date;
        } catch (Throwable e) {
            AppContext.logger().error(StringDateUtil.class, "error parsing date/time " + str);
        }
        return null;
    }

     public static Date parseTime(String str) {
        return parseValue(str, timePattern);
    }
     
     /**
      * Converts seconds since midnight into a Date on the current day in the default time zone;
      * for example, 3661 gives 01:01:01 today. Null and -1 both mean no value and give null.
      */
     public static Date secToDayTime(Integer sec) {
        if (sec == null || sec == -1) {
            return null;
        }

        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        // Calendar is lenient by default, so seconds above 59 roll into minutes and hours, and
        // 86400 or more lands on a later day.
        calendar.set(Calendar.SECOND, sec);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    /**
     * The from bound is inclusive and the to bound exclusive. Null bounds and the two sentinel
     * strings count as open ends. A bound that fails to parse makes the result false instead of
     * being ignored.
     */
    public static boolean isCurrentDateBeetwen(String dateFrom, String dateTo) {

        final Date date = new Date();

        boolean isDateFromValid = true;
        if (!"0000-00-00 00:00:00".equals(dateFrom) && dateFrom != null) {
            final Date fDate = stringToDate(dateFrom);
            isDateFromValid = fDate != null && date.compareTo(fDate) >= 0;
        }

        boolean isDateToValid = true;
        if (!"9999-12-30 00:00:00".equals(dateTo) && dateTo != null) {
            final Date tDate = stringToDate(dateTo);
            isDateToValid = tDate != null && date.compareTo(tDate) < 0;
        }

        return isDateToValid && isDateFromValid;
    }

    public static boolean isCurrentTimeWithinRecurrenceTime(Integer timeFrom, Integer timeTo) {
        return isTimeWithinRecurrenceTime(timeFrom, timeTo, new Date());
    }

    /**
     * Both bounds are seconds since midnight anchored to today, while date is compared by its full
     * timestamp, so date is expected to fall on the current day. Null for either bound means no
     * restriction and gives true; -1 for either gives false. For a wrapping range from 79200
     * (22:00) to 21600 (06:00), 23:00 and 05:00 are inside, while 12:00 is outside because only
     * [06:00, 22:00) is excluded. Equal bounds give an empty range and false.
     */
    public static boolean isTimeWithinRecurrenceTime(Integer sFrom, Integer sTo, Date date) {
        boolean isActualTimeWithinTimeFromTimeTo = true;
        if (sFrom != null && sTo != null) {

            final Date dFrom = secToDayTime(sFrom);
            final Date dTo = secToDayTime(sTo);

            isActualTimeWithinTimeFromTimeTo = false;
            if (dFrom != null && dTo != null) {
                if (dFrom.getTime() > dTo.getTime()) {
                    // range wraps over midnight
                    isActualTimeWithinTimeFromTimeTo = !(dFrom.getTime() > date.getTime()
                            && date.getTime() >= dTo.getTime());
                } else {
                    isActualTimeWithinTimeFromTimeTo = !(date.getTime() < dFrom.getTime())
                            && date.getTime() < dTo.getTime();
                }
            }
        }
        return isActualTimeWithinTimeFromTimeTo;
    }

    /**
     * Example: 62 (binary 0111110) selects Monday to Friday. On a Wednesday getDay is 3, the mask
     * is 8, and 62 & 8 != 0 gives true. A null mask allows every day.
     */
    public static boolean isCurrentDayWithinSelectedDays(Integer selectedDaysBits) {
        // sunday - 0, saturday - 6
        Boolean isActualDayWithinSelectedDays = true;

        // daysselected - Where bit 0 => sunday ... bit 6 == saturday
        // (bitNumberOfCurrentDay) => (selectedDaysBitmap & bitmapMask)
        if (selectedDaysBits != null) {

            final Date date = new Date();

            final int currentBitMask = 1 << date.getDay();
            isActualDayWithinSelectedDays = (selectedDaysBits & currentBitMask) != 0;
        }

        return isActualDayWithinSelectedDays;
    }

    /** Returns hour string with format HH:MM from given parameters */
    public static String getHourString(int hours, int minutes) {
        StringBuilder sb = new StringBuilder();
        // Pads one-digit values with a leading zero, so (7, 5) becomes 07:05. The fixed width
        // keeps these strings sorting in time order, which getNextScheduleHourEntry relies on.
        if (hours <= 9) sb.append('0');
        sb.append(Integer.toString(hours));
        sb.append(':');
        if (minutes <= 9) sb.append('0');
        sb.append(Integer.toString(minutes));
        return sb.toString();
    }

    /**
     * Builds every slot of a day starting at 00:00. halfAnHour true gives 48 entries (00:00, 00:30
     * ... 23:30); false gives 24 entries on the hour.
     */
    public static String[] createHourlyIntervals(boolean halfAnHour) {
        final int gap = halfAnHour ? 30 : 60;
        final int total = (24*60) / gap;
        String[] hoursArray = new String[total];
        int minutes = 0;
        for (int i = 0; i < hoursArray.length; i++) {
            hoursArray[i] = getHourString(minutes/60, minutes%60);
            minutes += gap;
        }
        return hoursArray;
    }
    
    /**
     * Moves the given Calendar in place to the next schedule entry, zeroes its seconds and returns
     * that same object; an empty schedule gives null. Entries must be HH:MM text, or the split and
     * valueOf calls throw.
     */
    public static Calendar getNextScheduleHourTime(Set<String> schedule, Calendar cal) {
        
        if (schedule.isEmpty()) {
            return null;
        }
        
        String next = getNextScheduleHourEntry(schedule, cal);
        if (next.isEmpty()) {
            AppContext.logger().error(StringDateUtil.class, "getNextScheduleHourTime(): empty schedule value");
            return null;
        }
        
        String[] v = next.split(":");
        int hours = Integer.valueOf(v[0]);
        int minutes = Integer.valueOf(v[1]);
        
        // An entry at or before the current minute belongs to tomorrow. Example: schedule {08:00,
        // 20:00} at 21:15 yields the wrapped entry 08:00, and since 8 < 21 the day advances by
        // one. A single entry equal to the current minute also lands on the next day.
        int currentHour = cal.get(Calendar.HOUR_OF_DAY);
        int currentMin = cal.get(Calendar.MINUTE);
        
        // check if it is current day or next day
        if (hours < currentHour || (hours == currentHour && minutes <= currentMin)) {
            // next day
            cal.add(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.HOUR_OF_DAY, hours);
            cal.set(Calendar.MINUTE, minutes);
        } else {
            cal.set(Calendar.HOUR_OF_DAY, hours);
            cal.set(Calendar.MINUTE, minutes);
        }
        cal.set(Calendar.SECOND, 0);
        
        return cal;
    }
    
    /** Returns nearest next time entry in schedule relative to the given calendar date.
     * Treating the schedule as circular, so if no more entry for today, will return the first entry. */
    public static String getNextScheduleHourEntry(Set<String> schedule, Calendar cal) {
        
        if (schedule.isEmpty()) {
            return "";
        }
        
        // Formats the current time with the same zero padding as the entries, so string order
        // matches time order in the binary search.
        String ct = getHourString(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        
        // sort the array to binary search
        String[] a = schedule.toArray(new String[schedule.size()]);
        Arrays.sort(a);
        // An exact match is skipped so the result is strictly later than now. Example with sorted
        // {08:00, 12:30, 20:00}: at 12:30 the match at index 1 advances to 2, giving 20:00. At
        // 13:00 the insertion point is 2, also 20:00. At 21:00 it is 3, which wraps to 08:00.
        int i = Arrays.binarySearch(a, ct);
        if (i >= 0) {
            // entry found, advance to next index
            i ++;
        } else {
            // the index where the entry should have placed
            i = -i-1;
        }
        if (i >= a.length) {
            // entry of the next day
            i = 0;
        }
        
        return a[i];
    }
    
    /**
     * Picks the largest unit that fits and divides down with integer division, using 30-day months
     * and 360-day years. Example: 90000 seconds is at least a day and under a week, so 90000 /
     * 86400 gives 1 day. The difference is taken as an absolute value, so future times read the
     * same way, and anything under one second yields the moments label.
     */
    public static String getTimeAgoLabel(long timeMillis, long now, String lang) {
        
        long seconds = (long) Math.floor( Math.abs(( now - timeMillis) / 1000) );
        
        if( seconds < 1 ) {
            return LocaleManager.getInstance().getTimeMomentsLabel(lang);
        } else if (seconds < 60) {
            return LocaleManager.getInstance().getTimeAgoLabel(
                    LocaleManager.getInstance().getTimeSecondLabel(seconds, lang), lang);
        } else if (seconds < 60*60) {
            return LocaleManager.getInstance().getTimeAgoLabel(
                    LocaleManager.getInstance().getTimeMinuteLabel(seconds/60, lang), lang);
        } else if (seconds < 24*60*60) {
            return LocaleManager.getInstance().getTimeAgoLabel(
                    LocaleManager.getInstance().getTimeHourLabel(seconds/3600, lang), lang);
        } else if (seconds < 7*24*60*60) {
            return LocaleManager.getInstance().getTimeAgoLabel(
                    LocaleManager.getInstance().getTimeDayLabel(seconds/86400, lang), lang);
        } else if (seconds < 30*24*60*60) {
            return LocaleManager.getInstance().getTimeAgoLabel(
                    LocaleManager.getInstance().getTimeWeekLabel(seconds/604800, lang), lang);
        } else if (seconds < 12*30*24*60*60) {
            return LocaleManager.getInstance().getTimeAgoLabel(
                    LocaleManager.getInstance().getTimeMonthLabel(seconds/2592000, lang), lang);
        }
        return LocaleManager.getInstance().getTimeAgoLabel(
                LocaleManager.getInstance().getTimeYearLabel(seconds/31104000, lang), lang);
    }
    
    /** Formats given time millis returning string representation containing hour, minute, second and millisecond fields */
    public static String formatTime(long timeMillis) {
        return clockTimeFormat.format(timeMillis);
    }

    /** Formats given time millis returning string representation containing day, month, year, hour, minute, second and millisecond fields */
    public static String formatDateTime(long timeMillis) {
        return clockDateTimeFormat.format(timeMillis);
    }
    
}
