package com.evbetia.player.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A time-of-day window such as "22:00-06:00" (it may wrap over midnight). Without a value it is
 * "always": matchesCurrentTime is true and the getters give 0.
 */
public class DailyInterval {
    private static final Pattern INTERVAL_PATTERN = Pattern.compile("\\s*(\\d{1,2}):(\\d{2})\\s*-\\s*(\\d{1,2}):(\\d{2})\\s*");

    private boolean hasValue;
    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;

    /**
     * Reads the "HH:MM-HH:MM" form that getStringValue writes. Null, blank or unparsable text (or
     * hours/minutes out of range) leaves the interval without a value.
     */
    public void init(String value) {
        hasValue = false;
        startHour = startMinute = endHour = endMinute = 0;
        if (value == null) {
            return;
        }
        Matcher m = INTERVAL_PATTERN.matcher(value);
        if (m.matches()) {
            init(Integer.valueOf(m.group(1)), Integer.valueOf(m.group(2)), Integer.valueOf(m.group(3)), Integer.valueOf(m.group(4)));
        }
    }

    /**
     * Any null or out-of-range part leaves the interval without a value.
     */
    public void init(Integer startHour, Integer startMinute, Integer endHour, Integer endMinute) {
        hasValue = isHour(startHour) && isMinute(startMinute) && isHour(endHour) && isMinute(endMinute);
        if (hasValue) {
            this.startHour = startHour;
            this.startMinute = startMinute;
            this.endHour = endHour;
            this.endMinute = endMinute;
        } else {
            this.startHour = this.startMinute = this.endHour = this.endMinute = 0;
        }
    }

    public Integer getStartHour() {
        return startHour;
    }

    public Integer getStartMinute() {
        return startMinute;
    }

    public Integer getEndHour() {
        return endHour;
    }

    public Integer getEndMinute() {
        return endMinute;
    }

    public boolean hasValue() {
        return hasValue;
    }

    /**
     * "HH:MM-HH:MM", e.g. "09:05-17:30"; null without a value.
     */
    public String getStringValue() {
        if (!hasValue) {
            return null;
        }
        return StringDateUtil.getHourString(startHour, startMinute) + "-" + StringDateUtil.getHourString(endHour, endMinute);
    }

    /**
     * True without a value; otherwise whether the local time now is at or after the start and
     * before the end (across midnight when the end is earlier). Equal start and end match nothing.
     */
    public boolean matchesCurrentTime() {
        if (!hasValue) {
            return true;
        }
        return StringDateUtil.isCurrentTimeWithinRecurrenceTime(
                (startHour * 60 + startMinute) * 60, (endHour * 60 + endMinute) * 60);
    }

    private static boolean isHour(Integer h) {
        return h != null && h >= 0 && h < 24;
    }

    private static boolean isMinute(Integer m) {
        return m != null && m >= 0 && m < 60;
    }
}
