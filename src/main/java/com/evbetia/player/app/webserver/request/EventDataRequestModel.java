/*
 * Holds one immutable name/value pair of event data and converts it to and from JSON through its
 * nested Gson adapter, which writes the one-property form and accepts either shape when reading.
 */
package com.evbetia.player.app.webserver.request;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Map;

/**
 * One name/value pair of event data. In JSON it is a one-property object {"name1":"value1"}, the
 * form TouchSendEventModel.getDataLikeJson posts to /event; an object with the two properties
 * "name" and "value" is read as that pair too.
 */
@JsonAdapter(EventDataRequestModel.Adapter.class)
public class EventDataRequestModel {

    private final String name;
    private final String value;

    public EventDataRequestModel(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    static class Adapter extends TypeAdapter<EventDataRequestModel> {

        @Override
        public void write(JsonWriter out, EventDataRequestModel model) throws IOException {
            if (model == null) {
                out.nullValue();
                return;
            }
            out.beginObject().name(model.getName()).value(model.getValue()).endObject();
        }

        @Override
        public EventDataRequestModel read(JsonReader in) throws IOException {
            JsonElement element = JsonParser.parseReader(in);
            // A non-object entry, such as a string, an array or JSON null, yields null instead of
            // failing.
            if (!element.isJsonObject()) {
                return null;
            }
            JsonObject object = element.getAsJsonObject();
            // Needs exactly these two properties: {"name":"a","value":"1"} gives (a, 1), while
            // {"name":"a"} alone falls through and gives (name, a).
            if (object.size() == 2 && object.has("name") && object.has("value")) {
                return new EventDataRequestModel(asString(object.get("name")), asString(object.get("value")));
            }
            // Only the first property counts: {"a":"1","b":"2"} gives (a, 1); an empty object
            // skips the loop and yields null.
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                return new EventDataRequestModel(entry.getKey(), asString(entry.getValue()));
            }
            return null;
        }

        private static String asString(JsonElement element) {
            // JSON null becomes null, primitives become their text (5 gives "5", true gives
            // "true"), and objects or arrays become their JSON text.
            return element.isJsonNull() ? null : element.isJsonPrimitive() ? element.getAsString() : element.toString();
        }
    }
}
