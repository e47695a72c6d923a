/*
 * A data holder, filled from JSON, for a touch "send event" action. It builds the target player's
 * event URL from an address and port. It also builds the JSON body that
 * TouchSendEventIHttpConnectionHandler posts.
 */
package com.evbetia.player.model.widget.touch.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evbetia.player.app.webserver.HTTPDUriType;
import com.evbetia.player.app.webserver.request.EventDataRequestModel;
import com.evbetia.player.model.update.JsonPostConnectionHandler;
import com.evbetia.player.util.CollectionsUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TouchSendEventModel {
    @Expose
    @SerializedName("playerIp")
    private String playerIp;

    @Expose
    @SerializedName("playerIps")
    private List<String> playerIps;

    @Expose
    @SerializedName("playerPort")
    private String playerPort;

    @Expose
    @SerializedName("eventName")
    private String eventName;

    @Expose
    @SerializedName("eventData")
    private List<EventDataRequestModel> eventData;

    public String getPlayerIp() {
        return playerIp;
    }

    public List<String> getPlayerIps() {
        return playerIps;
    }

    public String getPlayerPort() {
        return playerPort;
    }

    public String getEventName() {
        return eventName;
    }

    public List<EventDataRequestModel> getEventData() {
        return eventData;
    }

    public String getPlayerFullUrl() {
        return !CollectionsUtil.isEmpty(playerIps) ?
            "http://" + playerIps.get(0) + ":" + playerPort + HTTPDUriType.EVENT.getUri() : null;
    }

    public String getPlayerFullUrl(String playerIp) {
        // Returns null when the given address or the port is empty.
        return !StringUtils.isEmpty(playerIp) && !StringUtils.isEmpty(playerPort) ?
            "http://" + playerIp + ":" + playerPort + HTTPDUriType.EVENT.getUri() : null;
    }

    public JsonObject getDataLikeJson() {
        JsonArray datas = new JsonArray();
        JsonObject result;
        // Each name/value pair becomes its own one-property object in the array. For example, a:1
        // and b:2 give [{"a":"1"},{"b":"2"}], which is passed to createJsonWithArray under the
        // name eventData.
        if (eventData != null && !eventData.isEmpty()) {
            for(EventDataRequestModel event : eventData) {
                JsonObject data = new JsonObject();
                data.addProperty(event.getName(), event.getValue());
                datas.add(data);
            }
            result = JsonPostConnectionHandler.createJsonWithArray("eventData", datas);
        } else {
            result = new JsonObject();
        }
        // eventName is added in both branches, so an empty eventData still gives a body that
        // carries the event name.
        result.addProperty("eventName", this.eventName);
        return result;
    }
}
