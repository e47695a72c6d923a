// Stand-in for the ksoap2 library, which is not served to this build.
// One named property of a SoapObject: a SoapObject (complex value), a SoapPrimitive or null.
package org.ksoap2.serialization;

public class PropertyInfo {
    public String name;
    public Object value;

    public PropertyInfo(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + " : " + value;
    }
}
