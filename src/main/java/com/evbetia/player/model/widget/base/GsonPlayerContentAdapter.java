/*
 * Reads a CompositeItemContent in two passes. The first reads its own @Expose fields from the
 * object. The second reads the widget tree, which arrives as a JSON string in the "content" field
 * and is parsed into a RootWidgetModel with the widget Gson.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.evbetia.player.model.item.CompositeItemContent;
import com.evbetia.player.model.widget.RootWidgetModel;

import java.lang.reflect.Type;

public class GsonPlayerContentAdapter implements JsonDeserializer<CompositeItemContent> {

    private static Gson PLAYER_CONTENT_GSON;

    static {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        builder.registerTypeAdapter(WidgetModel.class, new GsonContentAdapter());

        PLAYER_CONTENT_GSON = builder.create();
    }

    public CompositeItemContent deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject obj = json.getAsJsonObject();
        // The item may come wrapped in a "playerContent" object; after unwrapping, both shapes are
        // read the same way.
        if (obj.has("playerContent")) {
            obj = obj.getAsJsonObject("playerContent");
        }
        CompositeItemContent content = PLAYER_CONTENT_GSON.fromJson(obj, CompositeItemContent.class);

        JsonElement widgetElement = obj.get("content");
        // The value must be a string holding JSON, not a nested object, which is why it gets a
        // separate parse below.
        String jsonString = widgetElement.getAsString();

        content.contentObject = GsonContentAdapter.WIDGET_CONTENT_GSON.fromJson(jsonString, RootWidgetModel.class);

        return content;
    }


}
