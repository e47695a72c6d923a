/*
 * Root of a Kaltura widget's Gson-mapped "settings" JSON, wrapping the options object that leads
 * to the connection data.
 */
package com.evbetia.player.model.widget.kaltura.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Kaltura model data.
 */
public class KalturaSettingsModel {
    @SerializedName("options")
    @Expose
    private KalturaOptionsModel options;

    public KalturaOptionsModel getOptions() {
        return options;
    }
}
