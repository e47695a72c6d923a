/*
 * Returns a class's simple name, deriving it from the full name when getSimpleName is empty.
 */
package com.evbetia.player.util;

public class ObjectUtil {
    public static String getSimpleClassName(Class<?> cls) {
        String className = cls.getSimpleName();
        // Anonymous classes have an empty simple name, so the package is cut off the full name:
        // "a.b.Outer$1" becomes "Outer$1".
        if(className.length() == 0) {
            StringBuilder name = new StringBuilder(cls.getName());
            int next = name.lastIndexOf(".");
            if(next > 0) {
                name.delete(0, next+1);
            }

            className = name.toString();
        }
        return className;
    }
}
