package com.evbetia.player.util;

/**
 * Counts long samples: count, the three largest and smallest values and the running sum (in avg),
 * as TimeStatCounter.TimeStatsData keeps them.
 */
public class LongStatCounter extends TimeStatCounter.TimeStatsData {
}
