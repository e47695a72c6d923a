/*
 * Carries one remote event as Gson reads it: each field binds to a snake_case JSON key through
 * @SerializedName and @Expose, the accessors only read and write the fields, and toString renders
 * the values as labelled lines for logging.
 */
package com.evbetia.player.app.event.remote.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class RemoteEventDataDto {

    @SerializedName("company_key")
    @Expose
    private String companyKey;

    @SerializedName("barcode")
    @Expose
    private String barcode;

    @SerializedName("event")
    @Expose
    private String event;

    /**
     * Keys and values are both strings; toString walks this map with no null check, so it expects
     * the map to be set.
     */
    @SerializedName("event_data")
    @Expose
    private Map<String,String> eventData;

    public String getCompanyKey() {
        return companyKey;
    }

    public void setCompanyKey(String companyKey) {
        this.companyKey = companyKey;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public Map<String,String> getEventData() {
        return eventData;
    }

    public void setEventData(Map<String,String> eventData) {
        this.eventData = eventData;
    }

    @Override
    public String toString() {
        StringBuilder eventDataStr = new StringBuilder();
        // Each entry becomes its own line in the map's iteration order, e.g. a map {a=1, b=2}
        // yields "a - 1\nb - 2\n".
        for(String propertyName : eventData.keySet()){
            String propertyValue = eventData.get(propertyName);
            eventDataStr.append(propertyName)
                    .append(" - ")
                    .append(propertyValue)
                    .append("\n");
        }

        return "Company key: "+companyKey+"\n"+
                "Barcode: "+barcode+"\n"+
                "Event: "+event+"\n"+
                "Event data: "+eventDataStr.toString();
    }
}
