/*
 * Countdown or count-up settings read from JSON on top of the clock model: an event date, a type,
 * a separator and a label for each time unit, with no logic of its own.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;

public class CountdownWidgetModel extends ClockWidgetModel {
    public static final String TYPE_COUNTDOWN = "countdown";
    public static final String TYPE_COUNTUP = "countup";

    @Expose
    public long eventDate;
    @Expose
    public String type;
    @Expose
    public String separatorChar;
    @Expose
    public String secondsLabel;
    @Expose
    public String minutesLabel;
    @Expose
    public String hoursLabel;
    @Expose
    public String daysLabel;


    public CountdownWidgetModel () {
    }


}
