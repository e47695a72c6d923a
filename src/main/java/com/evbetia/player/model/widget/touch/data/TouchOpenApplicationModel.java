/*
 * A data holder, filled from JSON, for the touch action that opens an application: the
 * application's name and its extra parameters.
 */
package com.evbetia.player.model.widget.touch.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TouchOpenApplicationModel {
    @Expose
    @SerializedName("applicationName")
    private String applicationName;

    /**
     * Stays null when the JSON has no additionalParameters key, and the getter returns that null
     * as it is.
     */
    @Expose
    @SerializedName("additionalParameters")
    private List<TouchOpenApplicationAdditParamsModel> additionalParameters;

    public String getApplicationName() {
        return applicationName;
    }

    public List<TouchOpenApplicationAdditParamsModel> getAdditionalParameters() {
        return additionalParameters;
    }
}
