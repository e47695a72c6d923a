/*
 * Lists the supported ad vendors. @SerializedName maps each JSON string to its constant when Gson
 * reads provider data, and each id matches that serialized name. getVendorById does a linear
 * search by id, returning the first match or null when nothing matches, and it needs a non-null id
 * because it calls id.equals.
 */
package com.evbetia.player.model.widget.servead.data;

import com.google.gson.annotations.SerializedName;

public enum ServeAdVendorsEnum {
    @SerializedName("adomni") ADOMNI("adomni", "Adomni"),
    @SerializedName("vistar") VISTAR("vistar", "Vistar Media"),
    @SerializedName("other") OTHER("other", "Other");

    String id;
    String label;

    ServeAdVendorsEnum(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public static ServeAdVendorsEnum getVendorById(String id) {
        ServeAdVendorsEnum result = null;
        for (ServeAdVendorsEnum vendor : values()) {
            // Stops at the first constant whose id equals the argument exactly, including case.
            if (id.equals(vendor.getId())) {
                result = vendor;
                break;
            }
        }
        return result;
    }

}
