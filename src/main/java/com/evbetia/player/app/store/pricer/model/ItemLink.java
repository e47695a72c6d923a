/*
 * Gson model for one barcode link of an item, holding the barcode, item id, display position and
 * model name. Fields stay null when the JSON lacks them.
 */
package com.evbetia.player.app.store.pricer.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ItemLink {

    @SerializedName("barcode")
    @Expose
    private String barcode;
    @SerializedName("itemId")
    @Expose
    private String itemId;
    @SerializedName("displayPosition")
    @Expose
    private Integer displayPosition;
    @SerializedName("modelName")
    @Expose
    private String modelName;

    public String getBarcode() {
        return barcode;
    }

    public String getItemId() {
        return itemId;
    }

    public Integer getDisplayPosition() {
        return displayPosition;
    }

    public String getModelName() {
        return modelName;
    }

}
