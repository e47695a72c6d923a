/*
 * Builds a store item from SOAP (an id plus a list of PropertyValue entries) and flattens it into
 * a map for JSON. toJson keys each property by its id name and sorts each value into one of three
 * shapes. Numeric values whose name contains "price" get split into a whole amount and cents.
 * Names containing "x" get an image URL on the in-store host read from the shared store. All
 * others keep the raw value.
 */
package com.evbetia.player.app.store.pricer.model;

import com.evbetia.player.app.conf.AppContext;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class Item {
    String itemId;
    /**
     * Kept in the order the SOAP entries arrive, and toJson walks it in that order.
     */
    protected List<PropertyValue> itemProperties=new ArrayList<PropertyValue>();

    /**
     * Every property named "itemProperties" is appended as a new PropertyValue, so repeated SOAP
     * elements form the list. Failures on one property are printed and skipped, which can leave a
     * partly filled item.
     */
    public Item(SoapObject itemEntry) {
        PropertyInfo propertyInfo;
        for (int i = 0; i < itemEntry.getPropertyCount(); i++) {
            propertyInfo = itemEntry.getPropertyInfo(i);
            try {
                switch (propertyInfo.name) {
                    case ("itemId"):
                        this.setItemId((String) ((SoapPrimitive)propertyInfo.getValue()).getValue());
                        break;

                    case ("itemProperties"):
                        this.itemProperties.add(new PropertyValue((SoapObject) propertyInfo.getValue()));
                        break;
                }
            }catch (Exception ex) {
                System.out.println("Exception on: " + propertyInfo);
            }
        }
    }

    public String getItemId() {
        return this.itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public List<PropertyValue> getItemProperties() {
        return this.itemProperties;
    }

    public void setItemProperties(List<PropertyValue> itemProperties) {
        this.itemProperties = itemProperties;
    }

    @Override
    public String toString() {
        return "Item{" +
                "itemId: " + this.itemId +
                " itemProperties: " + this.itemProperties +
                "}";
    }

    /**
     * Because entries are keyed by property name, a later property with the same name replaces an
     * earlier one; all properties without an id share the key "". A property that holds a nested
     * item has a null value here.
     */
    public HashMap<String, Object> toJson() {
        HashMap<String, Object> result = new HashMap<>();

        result.put("itemId", this.itemId);
        String instoreHost = AppContext.getInstance().getSharedStore().getPricerInegrationHost();

        for (PropertyValue propertyValue: this.itemProperties) {
            HashMap<String, String> element = new HashMap<>();
            PropertyId id = propertyValue.getId();

            String name = id != null ? id.getName() : "";  // Some properties contains no id
            String value = propertyValue.getValue();

            element.put("name", name);

            // isNumeric accepts digits only, so "12.99" or "-5" fall through to the other
            // branches; the isNotEmpty check matters because commons-lang isNumeric is true for an
            // empty string. Example: name "Price", value "1299" gives divisbilityAmount "99" and
            // amount "12".
            if (StringUtils.isNotEmpty(value) && StringUtils.isNumeric(value) && StringUtils.contains(StringUtils.lowerCase(name), "price"))
            {
                Float priceValue = Float.valueOf(value);
                int priceDiv = (int) (priceValue % 100);

                element.put("value", value);
                element.put("divisbility", String.valueOf(2));
                element.put("divisbilityAmount", String.valueOf(priceDiv));

                DecimalFormat df = new DecimalFormat();
                df.setRoundingMode(RoundingMode.FLOOR);
                df.setMaximumFractionDigits(0);
                // The FLOOR rounding with no fraction digits keeps only the whole part of
                // value/100. The format uses the default locale's grouping, so "123456" becomes
                // "1,234" in an English locale.
                element.put("amount", df.format(priceValue / 100));
            }
            // if name contains X, assume image URL
            else if (StringUtils.contains(StringUtils.lowerCase(name), "x"))
            {
                // The raw value is appended as the last path segment on the host taken from the
                // shared store.
                String imageUrl = instoreHost + "/WebInstoreUI/control/image/" + value;
                element.put("value", value);
                element.put("imageUrl", imageUrl);
            }
            else  {
                element.put("value", value);
            }

            result.put(name, element);
        }
        return result;
    }
}
