/*
 * Turns a thermometer reading into a THERMO:OK or THERMO:HIGH event for EventsHandler.
 * onThermometerEvent joins the incoming pieces, takes the number after the first ';', reads
 * thresholds and pause length from SharedStore on each call, records the value in
 * RemoteEventPropertiesStore and then picks the event type. Once a parsed reading gets through, a
 * volatile flag blocks further readings until a one-shot scheduler resets it after the pause.
 */
package com.evbetia.player.app.event.thermometer;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.propstore.RemoteEventPropertiesStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

public class ThermometerEventsHandler extends Loggable {

    public static final String DEFAULT_SEPARATOR_SYMBOL = ";";

    private static ThermometerEventsHandler instance;
    /**
     * Written from the scheduler's thread and read by callers, hence volatile.
     */
    private volatile boolean isThermometerEventEnabled = true;

    public static ThermometerEventsHandler getInstance() {
        if (instance == null) {
            instance = new ThermometerEventsHandler();
        }
        return instance;
    }

    public boolean onThermometerEvent(List<String> eventTypes) {
        logInfo("EventsHandler onThermometerEvent eventTypes: "+ eventTypes);
        EventsHandler eventsHandler = EventsHandler.getInstance();

        // Pieces are joined with no separator, so ["T", ";36.8"] gives "T;36.8" and a value of
        // "36.8"; a ';' at index 0 or none at all leaves valueString null.
        String eventsTypesAsString = StringUtils.join(eventTypes, "");

        String valueString = null;
        int indexToSplit = eventsTypesAsString.indexOf(DEFAULT_SEPARATOR_SYMBOL);
        if(indexToSplit > 0) {
            valueString = eventsTypesAsString.substring(indexToSplit + 1);
        }

        // Only here does the method return false: no value, or one shorter than two characters,
        // such as "5" from "X;5".
        if (StringUtils.isEmpty(valueString) || valueString.length() < 2){
            logInfo("EventsHandler onThermometerEvent invalid param no ;"+eventTypes);
            return false;
        } else {
            try {
                float currValue = Float.parseFloat(valueString);
                SharedStore store = AppContext.getInstance().getSharedStore();
                RemoteEventPropertiesStore remoteEventPropertiesStore = AppContext.getInstance().getRemoteEventPropertiesStore();

                float feverThreshold = store.getPrefThermometerEventsFeverThreshold();
                float readingThreshold = store.getPrefThermometerEventsReadingThreshold();
                int pauseTime = store.getPrefThermometerEventsPause();

                if (isThermometerEventEnabled) {
                    // The pause starts before the threshold check, so a reading below
                    // readingThreshold still blocks readings for pauseTime seconds.
                    updateThermometerEventEnabledState(pauseTime);
                    if (currValue >= readingThreshold) {
                        HashMap<String,String> params = new HashMap<>();
                        params.put("value",valueString);
                        remoteEventPropertiesStore.onRemoteEventReceived(params);

                        List<String> eventList = new ArrayList<>();
                        ThermometerEventsType degrees=ThermometerEventsType.HIGH;

                        logInfo("EventsHandler onThermometerEvent threshold check: reading: "+readingThreshold+
                                " >= current temp: "+currValue+" < fever: "+feverThreshold);
                        // With readingThreshold 35 and feverThreshold 37.5, a value of 36.8 gives
                        // OK, while 37.5 or more keeps the default HIGH.
                        if((currValue >= readingThreshold)&& (currValue < feverThreshold )){
                            degrees = ThermometerEventsType.OK;
                        }
                        logInfo("EventsHandler onThermometerEvent degrees: "+ degrees.getEventName());
                        eventList.add(degrees.getEventName());

                        eventsHandler.onEvent(eventList);
                    }
                } else {
                    logInfo("EventsHandler on pause, need to wait");
                }
            } catch (Exception e) {
                logError("EventsHandler onThermometerEvent error parsing event",e);
                // Parse and store failures also report true, so callers can't tell them from a
                // handled reading.
                return true;
            }
            return true;
        }
    }


    /**
     * Clears the flag and schedules its reset on a new single-thread scheduler; shutdown right
     * after schedule still lets the delayed task run, since that executor keeps pending delayed
     * tasks by default, and a delay of zero or less reenables readings at once.
     */
    private void updateThermometerEventEnabledState(int pauseTimeInSeconds) {
        if (isThermometerEventEnabled) {
            logInfo("EventsHandler set on pause!");
            isThermometerEventEnabled = false;
            ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.schedule(new Runnable(){
                @Override
                public void run() {
                    isThermometerEventEnabled = true;
                }
            }, pauseTimeInSeconds, TimeUnit.SECONDS);
            scheduler.shutdown();
        }
    }
}
