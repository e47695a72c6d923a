package com.evbetia.player.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Reads members of a JsonObject, treating a missing member and JSON null alike.
 */
public class GsonUtil {

    /**
     * dflt when the member is missing or not a primitive; a string gives true only for "true"
     * (any case).
     */
    public static boolean getBoolean(JsonObject obj, String name, boolean dflt) {
        JsonElement e = obj.get(name);
        return e != null && e.isJsonPrimitive() ? e.getAsBoolean() : dflt;
    }

    /**
     * Null when the member is missing or not a primitive; numbers and booleans give their text.
     */
    public static String getString(JsonObject obj, String name) {
        JsonElement e = obj.get(name);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    /**
     * Null when the member is missing or not an object.
     */
    public static JsonObject getJsonObject(JsonObject obj, String name) {
        JsonElement e = obj.get(name);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /**
     * The member as Boolean, String, Long (a whole number) or Float (other numbers); dflt when the
     * member is missing or not a primitive.
     */
    public static Object getPrimitive(JsonObject obj, String name, Object dflt) {
        JsonElement e = obj.get(name);
        if (e == null || !e.isJsonPrimitive()) {
            return dflt;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isNumber()) {
            String text = p.getAsString();
            try {
                return Long.parseLong(text);
            } catch (NumberFormatException ex) {
                return p.getAsFloat();
            }
        }
        return p.getAsString();
    }
}
