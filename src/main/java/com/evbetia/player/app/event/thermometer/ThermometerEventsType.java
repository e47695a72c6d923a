/*
 * Two outcomes of a thermometer reading, each carrying the event name string passed on to
 * EventsHandler.
 */
package com.evbetia.player.app.event.thermometer;

public enum ThermometerEventsType {

    HIGH ("THERMO:HIGH"), OK ("THERMO:OK");

    private final String eventName;

    private ThermometerEventsType(String eventName){
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }
}
