/*
 * Gson-mapped connection block of a Kaltura widget's settings. It holds the API URL, partner id,
 * UI config id, entry id, playlist id and playlist name, and exposes them only through getters.
 * The widget models read partnerId together with entryId or playlistId.
 */
package com.evbetia.player.model.widget.kaltura.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Kaltura connection model.
 */
public class KalturaConnectionModel {
    @SerializedName("apiUrl")
    @Expose
    private String apiUrl;

    /**
     * Boxed Integer, so a missing key leaves null rather than zero.
     */
    @SerializedName("partnerId")
    @Expose
    private Integer partnerId;

    @SerializedName("uiConfId")
    @Expose
    private String uiConfId;

    @SerializedName("entryId")
    @Expose
    private String entryId;

    @SerializedName("playlistId")
    @Expose
    private String playlistId;

    @SerializedName("playlistName")
    @Expose
    private String playlistName;


    public String getApiUrl() {
        return apiUrl;
    }

    public Integer getPartnerId() {
        return partnerId;
    }

    public String getUiConfId() {
        return uiConfId;
    }

    public String getEntryId() {
        return entryId;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public String getPlaylistName() {
        return playlistName;
    }
}
