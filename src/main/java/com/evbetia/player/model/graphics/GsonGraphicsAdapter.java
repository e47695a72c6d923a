/*
 * Gson deserializer for graphics data. It reads the "objectType" field, looks up the matching
 * class in GraphicsDataFactory and asks the context to build an instance of that class. A missing
 * objectType returns null without logging. An unregistered type, or an exception thrown while
 * deserializing, is logged and also returns null, so the caller sees null rather than an
 * exception.
 */
package com.evbetia.player.model.graphics;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.evbetia.player.app.conf.AppContext;

import java.lang.reflect.Type;

public class GsonGraphicsAdapter implements JsonDeserializer<IGraphicsData> {

    public GsonGraphicsAdapter() {
    }

    @Override
    public IGraphicsData deserialize(JsonElement json, Type type,
            JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        JsonElement jsonElement = jsonObject.get("objectType");
        if (jsonElement == null) {
            return null;
        }
        String typeName = jsonElement.getAsString();
        String error = null;
        
        IGraphicsData data = null;
        
        Class<? extends IGraphicsData> itemClass = GraphicsDataFactory.getInstance().getClassBy(typeName);
        try {
        	if (itemClass != null) {
        		data = context.deserialize(json, itemClass);
        	} else {
        		// The message keeps a %s placeholder that is filled with the type name when it is
        		// logged below.
        		error = "Unsupported widget '%s', \nplease upgrade player";
        	}
        } catch (Exception ex) {
        	// If the exception comes from context.deserialize, data is never assigned and stays
        	// null.
        	error = "Error parsing '%s', \nplease upgrade player (" + ex + ")";
        }
        if (error != null) {
        	if (typeName == null) typeName = "empty";
            AppContext.logger().error(this, "error parsing graphics data " + String.format(error, typeName));
        }
        return data;
    }


}
