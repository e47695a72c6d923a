package com.evbetia.player.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;

import org.junit.Test;

/** The restart schedule's next time (job 17). */
public class StringDateUtilTest {

    @Test
    public void nextScheduleTimeIsLaterTodayOrElseTomorrowAtSecondZero() {
        HashSet<String> schedule = new HashSet<>(Arrays.asList("03:07", "18:30"));
        // an entry later today
        assertEquals(new GregorianCalendar(2026, 0, 10, 18, 30, 0).getTime(),
                StringDateUtil.getNextScheduleHourTime(schedule, new GregorianCalendar(2026, 0, 10, 3, 7, 8)).getTime());
        // the current minute's entry, as the only one, is due tomorrow, not again now
        Calendar next = StringDateUtil.getNextScheduleHourTime(new HashSet<>(Arrays.asList("03:07")), new GregorianCalendar(2026, 0, 31, 3, 7, 8));
        assertEquals(new GregorianCalendar(2026, 1, 1, 3, 7, 0).getTime(), next.getTime());
    }
}
