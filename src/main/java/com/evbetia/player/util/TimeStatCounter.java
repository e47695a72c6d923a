/*
 * Collects nanosecond durations of start/end pairs into a TimeStatsData batch that opens at the
 * first start; once getStats sees more than one second since that start, it swaps in a fresh
 * batch, finalizes the old one with calculate and returns it, and otherwise returns null.
 */
package com.evbetia.player.util;

import java.text.DecimalFormat;

public class TimeStatCounter {
  public static class TimeStatsData {
    public long max = Integer.MIN_VALUE;
    public long max1 = Integer.MIN_VALUE;
    public long max2 = Integer.MIN_VALUE;
    public long min = Integer.MAX_VALUE;
    public long min1 = Integer.MAX_VALUE;
    public long min2 = Integer.MAX_VALUE;
    public float avg = 0;
    public long count = 0;

    public long beginTime;
    public long finishTme;
    public long duration;

    public volatile boolean calculated = false;

    /**
     * Keeps the three largest and three smallest values by shifting them down; adding 5, 9, 7
     * gives max 9, max1 7, max2 5. avg holds the running sum until calculate divides it, and a
     * calculated batch ignores further values.
     */
    public void add(long value) {
      if(!calculated){
        count++;
        if (value > max) {
          max2 = max1;
          max1 = max;
          max = value;
        } else if (value > max1) {
          max2 = max1;
          max1 = value;
        } else if (value > max2) {
          max2 = value;
        }
        if (value < min) {
          min2 = min1;
          min1 = min;
          min = value;
        } else if (value < min1) {
          min2 = min1;
          min1 = value;
        } else if (value < min2) {
          min2 = value;
        }
        avg += value;
      }
    }

    public void calculate(){
      calculated = true;
      duration = finishTme - beginTime;
      // With no values avg becomes -1 rather than dividing by a zero count.
      if(count > 0) {
        avg /= count;
        long elementPerSecBig = 1000000000L*count;
        long elementPerSec = elementPerSecBig/duration;
      } else {
        avg = -1;
      }
    }

    /**
     * max is in nanoseconds, so dividing by one million gives milliseconds.
     */
    public long getMaxMs() {
      return (long) ((double)max / (1000 * 1000));
    }
  }

  long startTime;
  long measureTreshold = 1000*1000*1000;
  TimeStatsData currentStats = new TimeStatsData();
  
  static private DecimalFormat df = new DecimalFormat("#.##");

  public void start() {
    startTime = System.nanoTime();
    if(currentStats.beginTime <= 0){
      currentStats.beginTime = System.nanoTime();
    }
  }

  public void end() {
    if(currentStats.beginTime > 0){
      currentStats.add(System.nanoTime() - startTime);
    }
    startTime = -1;
  }

  public TimeStatsData getStats() {
    if (System.nanoTime() - currentStats.beginTime > measureTreshold) {
      TimeStatsData current = currentStats;
      currentStats = new TimeStatsData();
      current.finishTme = System.nanoTime();
      current.calculate();
      return current;
    }
    return null;
  }

}
