/*
 * Abstract clock reading that gives a current time in epoch milliseconds, the milliseconds since
 * it was obtained, and whether it holds a real reading. Static helpers format times as UTC log
 * strings. EMPTY is an uninitialized reading that returns zero for both values.
 */
package com.evbetia.player.util.ntp;

import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public abstract class ClockTime {
  public static final FastDateFormat LOG_TIME_FORMATTER = FastDateFormat.getInstance("HH:mm:ss:SSS", TimeZone.getTimeZone("UTC"));
  public static final FastDateFormat LOG_DATE_FORMATTER = FastDateFormat.getInstance("dd/MM/yy HH:mm:ss:SSS 'U'", TimeZone.getTimeZone("UTC"));

  public static String formatLogDate(long time) {
    return LOG_DATE_FORMATTER.format(time);
  }

  public static String formatLogTime(long time) {
    return LOG_TIME_FORMATTER.format(time);
  }

  public static String formatLogDate(ClockTime ti) {
    // Null and uninitialized readings print "N/A", so their zero time is never shown as a real
    // date.
    return ti != null && ti.isInitialized() ? formatLogDate(ti.getTime()) : "N/A";
  }


  public abstract long getSinceReceived();

  public abstract long getTime();

  public abstract boolean isInitialized();

  public static final ClockTime EMPTY = new EmptyClockInfo("");

  public static class EmptyClockInfo extends ClockTime {
    public EmptyClockInfo(String errorMessage) {
      if (!StringUtils.isEmpty(errorMessage)) {
        errorMessage = "error: " + errorMessage;
      }
    }

    @Override
    public long getSinceReceived() {
      return 0;
    }

    @Override
    public long getTime() {
      return 0;
    }

    @Override
    public boolean isInitialized() {
      return false;
    }
  }
}
