/*
 * Turns the distance between the current time and the model's event date into text such as "01
 * 02:03:04", replacing ClockWidget's date formatting while reusing its refresh cycle. getSeconds
 * measures whole seconds, counting down to or up from the event in the widget's time zone.
 * formatTime splits them into day, hour, minute and second values. The model's text acts as a
 * template whose runs of d, h, m and s are replaced by those values plus the model's unit labels,
 * and all other template characters are copied through.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.ClockWidgetModel;
import com.evbetia.player.model.widget.CountdownWidgetModel;
import com.evbetia.player.model.widget.base.TimeZoneData;
import com.evbetia.player.util.TimeProvider;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

public class CountdownWidget extends ClockWidget {

    public static final long SECONDS_IN_DAY = 60 * 60 * 24;

    public static final long SECONDS_IN_HOUR = 60 * 60;
    public static final long HOURS_IN_DAY = 24;

    public static final long SECONDS_IN_MINUTE = 60;
    public static final long MINUTES_IN_HOUR = 60;

    @Override
    protected String getTimeText() {
        return formatTime();
    }

    private CountdownWidgetModel getCountdownModel() {
        return (CountdownWidgetModel) getModel();
    }


    protected String formatTime() {
        CountdownWidgetModel widgetModel = getCountdownModel();
        // A null separator falls back to a single space, so spaces in the template stay spaces.
        String separator = widgetModel.separatorChar == null ? " " : widgetModel.separatorChar;
        String result = "";
        Map<String, String> dateValueMap = new HashMap<>();

        String valueText = widgetModel.getText();
        // Lowercasing lets "DD" or "HH" act as placeholders too, but it also lowercases any
        // literal text. Each space becomes the separator, e.g. template "dd hh" with separator "-"
        // becomes "dd-hh".
        valueText = valueText.trim().toLowerCase().replace(" ", separator);
        long seconds = getSeconds();

        /* Display number of days until DD 00:00:00 */
        Long days = seconds / SECONDS_IN_DAY;
        // Worked example: 90061 seconds gives 1 day, leaving 3661; then 1 hour, leaving 61; then 1
        // minute and 1 second, so "dd hh:mm:ss" renders as "01 01:01:01" plus any labels.
        seconds -= days * SECONDS_IN_DAY;
        dateValueMap.put("d", days.toString());
        // Two-digit forms pad only values below 10; a value like 123 days prints as "123" under
        // both "d" and "dd".
        dateValueMap.put("dd", days < 10 ? "0" + days : days.toString());

        /* Display number of hours until HH:00:00 */
        Long hours = seconds / SECONDS_IN_HOUR;
        // "hhh" is total hours including whole days, e.g. 1 day and 1 hour gives 25, while "h"
        // stays within 0 to 23.
        Long hoursAll = hours + days * HOURS_IN_DAY;
        seconds -= hours * SECONDS_IN_HOUR;
        dateValueMap.put("h", hours.toString());
        dateValueMap.put("hh", hours < 10 ? "0" + hours : hours.toString());
        dateValueMap.put("hhh", hoursAll.toString());

        /* Display number of minutes until mm:00 */
        Long minutes = seconds / SECONDS_IN_MINUTE;
        seconds -= minutes * SECONDS_IN_MINUTE;
        dateValueMap.put("m", minutes.toString());
        dateValueMap.put("mm", minutes < 10 ? "0" + minutes : minutes.toString());

        /* Any left time = ss */
        Long secondsOutput = seconds;
        dateValueMap.put("s", secondsOutput.toString());
        dateValueMap.put("ss", secondsOutput < 10 ? "0" + secondsOutput : secondsOutput.toString());

        // Each character becomes a one-character string so the switch below can match placeholders
        // by string.
        int length = valueText.length();
        String[] valueSymbols = new String[length];
        for (int i = 0; i < valueText.length(); i++) {
            valueSymbols[i] = Character.toString(valueText.charAt(i));
        }

        for (int i = 0; i < length; i++) {
            String valKey = valueSymbols[i];
            switch (valKey) {
                case "d":
                case "h":
                case "m":
                case "s": {
                    // consume the whole run of the same symbol, e.g. "hh" or "hhh"
                    String fullKey = getFullSymbol(valueSymbols, i);
                    // Only the keys put into the map above match. A run like "ddd" or "mmmm"
                    // outputs nothing, yet it is still skipped as a whole.
                    if (dateValueMap.containsKey(fullKey)) {

                        result += dateValueMap.get(fullKey);
                        // The label is appended once per run, right after its value, and is chosen
                        // by the run's unit letter.
                        result += getLabel(valueSymbols[i]);
                    }
                    // Moves to the last character of the run; the loop's increment then steps past
                    // it.
                    i += fullKey.length() - 1;
                    break;
                }
                default:
                    result += valueSymbols[i];
            }
        }
        return result;
    }

    private String getLabel(String timeUnitSymbol) {
        CountdownWidgetModel model = getCountdownModel();
        String result = "";
        switch (timeUnitSymbol) {
            case "d":
                result = model.daysLabel;
                break;
            case "h":
                result = model.hoursLabel;
                break;
            case "m":
                result = model.minutesLabel;
                break;
            case "s":
                result = model.secondsLabel;
                break;
        }
        // A null label in the model becomes empty text.
        return result != null ? result : "";
    }

    /**
     * Returns the run of identical symbols starting at startingIndex, e.g. ["h","h","h",":"] from
     * 0 gives "hhh". A null array or an index outside the array gives "".
     */
    protected String getFullSymbol(String[] inputSymbols, int startingIndex) {
        String result = "";
        if (inputSymbols != null && startingIndex >= 0 && startingIndex < inputSymbols.length) {
            result = inputSymbols[startingIndex];
            for (int index = startingIndex + 1; index < inputSymbols.length; index++) {
                if( result.charAt(result.length()-1) != inputSymbols[index].charAt(0)) {
                    break;
                }
                result += inputSymbols[index];
            }
        }
        return result;
    }

    /**
     * Returns whole seconds between the model's event date and now, with now shifted to the
     * widget's time zone. For "countdown" it is event minus now, and for "countup" it is now minus
     * event. Any other type gives 0, as does a negative difference.
     */
    protected long getSeconds() {

        CountdownWidgetModel widgetModel = getCountdownModel();
        long time = widgetModel.eventDate;
        long currentTime = TimeProvider.currentTimeMillis();
        long delta = 0;

        if ("countdown".equalsIgnoreCase(widgetModel.type)) {
            delta = time - adjustTimeZone(currentTime);
        } else if ("countup".equalsIgnoreCase(widgetModel.type)) {
            delta = adjustTimeZone(currentTime) - time;
        }

        if (delta < 0) {
            return 0;
        }

        // Example: a countdown delta of 1500 ms divides to 1 and is shown as 2 seconds, while a
        // count-up of 1500 ms shows 1.
        long result = delta / 1000;
        if ("countdown".equalsIgnoreCase(widgetModel.type)) {
            result+=1;  // to display uniformly
        }
        return result;
    }

    /**
     * Calculate the difference between time zone difference in default behavior for device and time zone from settings widget
     * @param timeInMilliseconds
     * @return timestamp according widget settings
     */
    private long adjustTimeZone(long timeInMilliseconds) {
        ClockWidgetModel model = getCountdownModel();
        long adjustedTimeInMilliseconds = timeInMilliseconds;
        if (model != null) {
            TimeZoneData timeZoneData = model.timeZoneData;
            // Without a named zone the device clock is used unchanged.
            if (timeZoneData != null && StringUtils.isNotBlank(timeZoneData.name)) {
                // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise.
                TimeZone requiredTimeZone = TimeZone.getTimeZone(model.timeZoneData.name);
                int widgetOffset = Calendar.getInstance().getTimeZone().getOffset(timeInMilliseconds);
                // Both offsets are taken at the same instant, so daylight saving is applied per
                // zone. For example, a device at UTC+2 and a widget zone at UTC-5 move the
                // timestamp back by 7 hours.
                adjustedTimeInMilliseconds -= widgetOffset;
                adjustedTimeInMilliseconds += requiredTimeZone.getOffset(timeInMilliseconds);
            }
        }
        return adjustedTimeInMilliseconds;
    }
}
