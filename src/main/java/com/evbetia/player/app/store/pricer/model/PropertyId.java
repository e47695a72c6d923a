package com.evbetia.player.app.store.pricer.model;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/** Id of an Item property: the property's name (for example a price or an image property) */
public class PropertyId {
    String name;

    /** Construct a property id from its soap representation */
    public PropertyId(SoapObject propertyId) {
        PropertyInfo propertyInfo;
        for (int i = 0; i < propertyId.getPropertyCount(); i++) {
            propertyInfo = propertyId.getPropertyInfo(i);
            try {
                switch (propertyInfo.name) {
                    case ("name"):
                        this.name = (String) ((SoapPrimitive) propertyInfo.getValue()).getValue();
                        break;
                }
            } catch (Exception ex) {
                System.out.println("Exception on: " + propertyInfo);
            }
        }
    }

    public String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        return "PropertyId{" +
                "name: " + this.name +
                "}";
    }
}
