/*
 * Gson-mapped "options" object of Kaltura settings. It only wraps the connection block, which
 * stays null if that key is absent.
 */
package com.evbetia.player.model.widget.kaltura.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class KalturaOptionsModel {
    @SerializedName("connection")
    @Expose
    private KalturaConnectionModel connection;

    public KalturaConnectionModel getConnection() {
        return connection;
    }
}
