/*
 * Sums the lengths of start/end intervals on the platform's active-time clock and counts them,
 * dropping and debug-logging any interval shorter than the constructor's minimum.
 */
package com.evbetia.player.util;

import com.evbetia.player.app.conf.AppContext;

public class TimeCounter {
  private long lastStartTime = 0L;
  private long totalTime = 0;
  private int count = 0;
  private TimeProvider timeProvider = TimeProvider.DEFAULT_TIME_PROVIDER;
  private final long minTimeDelta;

  public TimeCounter(long minTimeDeltaMs) {
    this.minTimeDelta = minTimeDeltaMs;
  }

  public long getTotalTime() {
    return totalTime;
  }

  public int getCount() {
    return count;
  }

  public void start() {
    // Closing an open interval first means a repeated start counts the elapsed part instead of
    // losing it.
    end();
    lastStartTime = timeProvider.getActiveTime();
  }

  public void end() {
    // A zero start time marks no open interval; with a 50 ms minimum, an interval from 1000 to
    // 1030 gives 30 and is rejected.
    if (lastStartTime > 0) {
      long delta = timeProvider.getActiveTime() - lastStartTime;
      if (delta >= minTimeDelta) {
        totalTime += delta;
        count ++;
      } else {
        AppContext.logger().debug(this, "duration is less than the threshold, rejected: "+delta);
      }
    }
    lastStartTime = 0;
  }

  public void reset() {
    count = 0;
    totalTime = 0;
    lastStartTime = 0;
  }

  @Override
  public String toString() {
    return "TimeCounter [lastStartTime=" + lastStartTime + ", totalTime=" + totalTime + ", count=" + count
        + ", minTimeDelta=" + minTimeDelta + "]";
  }



  
}
