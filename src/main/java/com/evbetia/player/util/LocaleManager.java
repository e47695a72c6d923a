package com.evbetia.player.util;

/**
 * Labels for relative times ("5 minutes ago"). Only English labels exist, so every lang (null
 * included) gets them.
 */
public class LocaleManager {
    private static final LocaleManager instance = new LocaleManager();

    public static LocaleManager getInstance() {
        return instance;
    }

    public String getTimeMomentsLabel(String lang) {
        return "moments ago";
    }

    /**
     * Turns a span label such as "5 minutes" into "5 minutes ago".
     */
    public String getTimeAgoLabel(String label, String lang) {
        return label + " ago";
    }

    public String getTimeSecondLabel(long n, String lang) {
        return count(n, "second");
    }

    public String getTimeMinuteLabel(long n, String lang) {
        return count(n, "minute");
    }

    public String getTimeHourLabel(long n, String lang) {
        return count(n, "hour");
    }

    public String getTimeDayLabel(long n, String lang) {
        return count(n, "day");
    }

    public String getTimeWeekLabel(long n, String lang) {
        return count(n, "week");
    }

    public String getTimeMonthLabel(long n, String lang) {
        return count(n, "month");
    }

    public String getTimeYearLabel(long n, String lang) {
        return count(n, "year");
    }

    /**
     * (1, "day") gives "1 day", (3, "day") gives "3 days".
     */
    private static String count(long n, String unit) {
        return n + " " + unit + (n == 1 ? "" : "s");
    }
}
