/*
 * Holds one barcode string, set directly or read from a SOAP object, and exposes it as a one-entry
 * map under the key "barcode" for JSON output.
 */
package com.evbetia.player.app.store.pricer.model;

import java.util.HashMap;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class Barcode {

    String barcode;

    public Barcode(String barcode) {
        this.barcode = barcode;
    }

    /**
     * Walks every SOAP property and stores the value of each one named "barcode", so the last
     * match wins and other names are ignored. A value that is not a SoapPrimitive wrapping a
     * String throws; the error is printed and that property skipped, so barcode stays null if
     * nothing usable was found.
     */
    public Barcode(SoapObject itemEntry) {
        PropertyInfo propertyInfo;
        for (int i = 0; i < itemEntry.getPropertyCount(); i++) {
            propertyInfo = itemEntry.getPropertyInfo(i);
            try {
                switch (propertyInfo.name) {
                    case ("barcode"):
                        this.setBarcode((String) ((SoapPrimitive)propertyInfo.getValue()).getValue());
                        break;
                }
            }catch (Exception ex) {
                System.out.println("Exception on: " + propertyInfo);
            }
        }
    }


    public String getBarcode() {
        return this.barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    @Override
    public String toString() {
        return "Barcode{" +
                "barcode: " + this.barcode +
                "}";
    }

    public HashMap<String, Object> toJson() {
        HashMap<String, Object> result = new HashMap<>();

        result.put("barcode", this.barcode);

        return result;
    }
}
