package com.evbetia.player.app.webserver.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of a POST to the local web server's /event: the event to trigger and the data for the
 * screen properties, as TouchSendEventModel.getDataLikeJson writes it:
 * {"eventData":[{"name1":"value1"},{"name2":"value2"}],"eventName":"event"}.
 */
public class EventDataListRequest {

    @Expose
    @SerializedName("eventName")
    private String eventName;

    @Expose
    @SerializedName("eventData")
    private List<EventDataRequestModel> eventData;

    public String getEventName() {
        return eventName;
    }

    public List<EventDataRequestModel> getEventData() {
        return eventData;
    }
}
