/*
 * Envelope Gson fills from an incoming remote message: a success flag, the event payload as
 * RemoteEventDataDto, an error of any JSON shape and a version string; toString nests the
 * payload's own text.
 */
package com.evbetia.player.app.event.remote.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Object for parsing incoming remote messages
 */
public class RemoteEventDto {

    @SerializedName("success")
    @Expose
    private Boolean success;

    @SerializedName("data")
    @Expose
    private RemoteEventDataDto data;

    @SerializedName("error")
    @Expose
    private Object error;

    @SerializedName("version")
    @Expose
    private String version;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public RemoteEventDataDto getData() {
        return data;
    }

    public void setData(RemoteEventDataDto data) {
        this.data = data;
    }

    public Object getError() {
        return error;
    }

    public void setError(Object error) {
        this.error = error;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }


    @Override
    public String toString() {
        // Needs data non-null; each newline in the payload text becomes "\n -- ", so nested lines
        // are marked, including a trailing " -- " after the last event-data line when the map
        // isn't empty.
        return "Sucess: "+success+"\n"+
                "DATA: " +"\n"+
                "  " +data.toString().replace("\n","\n -- ");
    }
}
