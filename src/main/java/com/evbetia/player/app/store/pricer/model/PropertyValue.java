package com.evbetia.player.app.store.pricer.model;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/** Value of an Item property */
public class PropertyValue {
    /** Property Id */
    protected PropertyId id;
    /** Property value when the value is a string */
    protected  String value;
    /** Property value when the value is a complex data like another Item */
    protected  Item item;

    /** Construct a property value from its soap representation */
    public PropertyValue(SoapObject properyValue){
        this.id = new PropertyId((SoapObject) properyValue.getProperty("id"));

        if(properyValue.hasProperty("value")) {
            try {
                if("org.ksoap2.serialization.SoapObject".equals(properyValue.getProperty("value").getClass().getName())) {
                    this.item = new Item((SoapObject)properyValue.getProperty("value"));
                }
                else {
                    this.value = (String) ((SoapPrimitive)properyValue.getProperty("value")).getValue();
                }
            } catch (Exception ex) {
                System.out.println("miao");
            }
        }
    }

    public PropertyId getId() {
        return this.id;
    }

    public void setId(PropertyId id) {
        this.id = id;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Item getAnyTypeValue() {
        return this.item;
    }

    public void setAnyTypeValue(Item item) {
        this.item = item;
    }

    @Override
    public String toString() {
        return "PropertyValue{" +
                "id: " + this.id + " " +
                "value: " +  this.value +
                "}";
    }
}
