/*
 * Gson model for an item as returned in JSON: identity, name, price, grouping, timestamps, a
 * free-form property map and its barcode links. Gson fills all fields reflectively, so there are
 * no setters. Each field stays null when its key is absent. The price and dates are kept as
 * strings, exactly as received, with no parsing. Links are held as ItemLink objects.
 */
package com.evbetia.player.app.store.pricer.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class ItemResponse {

    @SerializedName("itemId")
    @Expose
    private String itemId;
    @SerializedName("itemName")
    @Expose
    private String itemName;
    @SerializedName("price")
    @Expose
    private String price;
    @SerializedName("itemGroup")
    @Expose
    private String itemGroup;
    @SerializedName("department")
    @Expose
    private String department;
    @SerializedName("presentation")
    @Expose
    private String presentation;
    @SerializedName("lastUpdated")
    @Expose
    private String lastUpdated;
    @SerializedName("validFrom")
    @Expose
    private String validFrom;
    /**
     * Keys and values are both strings, so any non-string JSON values under "properties" would not
     * map into this field.
     */
    @SerializedName("properties")
    @Expose
    private Map<String,String> properties;
    @SerializedName("links")
    @Expose
    private List<ItemLink> links;

    public String getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public String getPrice() {
        return price;
    }

    public String getItemGroup() {
        return itemGroup;
    }

    public String getDepartment() {
        return department;
    }

    public String getPresentation() {
        return presentation;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public List<ItemLink> getLinks() {
        return links;
    }

}
