/*
 * Turns a widget JSON object into the model class named by its objectType field, using the
 * registry in WidgetModelFactory. The shared Gson registers this adapter for WidgetModel, so
 * nested widget fields come back here one object at a time. An unregistered type, or any exception
 * while parsing, yields an ErrorWidgetModel with a readable message instead of a failure.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.graphics.GsonGraphicsAdapter;
import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;
import com.evbetia.player.model.widget.WidgetModelFactory;

import java.lang.reflect.Type;

public class GsonContentAdapter implements JsonDeserializer<WidgetModel<?>> {

    public static Gson WIDGET_CONTENT_GSON;

    static {
        GsonBuilder builder = new GsonBuilder();
        builder.setPrettyPrinting();
        builder.excludeFieldsWithoutExposeAnnotation();
        builder.registerTypeAdapter(WidgetModel.class, new GsonContentAdapter());
        builder.registerTypeAdapter(IFillData.class, new GsonGraphicsAdapter());
        builder.registerTypeAdapter(IStrokeData.class, new GsonGraphicsAdapter());

        WIDGET_CONTENT_GSON = builder.create();
    }

    public WidgetModel<?> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        WidgetModel<?> widget = null;
        JsonObject obj = json.getAsJsonObject();
        JsonElement typeElement = obj.get("objectType");
        String type = typeElement.getAsString();
        String errorText = null;

        Class<? extends WidgetModel<?>> widgetClass = WidgetModelFactory.getInstance().getModelClass(type);
        try {
            if (widgetClass != null) {
                widget = WIDGET_CONTENT_GSON.fromJson(json, widgetClass);
                // A model implementing DynamicModelMapper may name a different class after the
                // first parse; the same JSON is then parsed again into that class.
                if (widget  instanceof WidgetModel.DynamicModelMapper){
                    WidgetModel.DynamicModelMapper mapper = (WidgetModel.DynamicModelMapper)widget;
                    Class<? extends WidgetModel<?>> mapped = mapper.mapModel();
                    if(null!=mapped) {
                        AppContext.logger().debug(this, "Remapping model type for '"+type+"'  from "+widgetClass.getSimpleName()+" to "+mapped);
                        widget = WIDGET_CONTENT_GSON.fromJson(json, mapped);
                    }
                }
            } else {
                AppContext.logger().warn(this, "Model type '"+type+"' is not registered");
                errorText = "Unsupported element '%s', \nplease upgrade player";
            }
        } catch (Exception e) {
            AppContext.logger().debug(this, "error parsing", e);
            // Percent signs in the exception text are doubled because errorText later serves as
            // the format string.
            errorText = "Error parsing '%s', \nplease upgrade player (" + String.valueOf(e).replace("%", "%%") + ")";
        }

        if (errorText != null) {
            // Example: "::WebPagePlayerVO" becomes "::WebPage", then "WebPage" once the "::" is
            // cut. For an unregistered type this gives "Unsupported element 'WebPage'", followed
            // by the upgrade hint on a new line.
            String typeText = type != null ? type.replace("PlayerVO", "").replace("VO", "") : "empty";
            if (typeText.startsWith("::")) {
                typeText = typeText.substring(2);
            }
            typeText = String.format(errorText, typeText);

            AppContext.logger().error(this,typeText.replaceAll("\n",""));

            // The placeholder is parsed from the same JSON, so any fields it shares with the
            // failed widget carry over before the error text is set.
            ErrorWidgetModel error = context.deserialize(json, ErrorWidgetModel.class);
            error.setErrorText(typeText);

            widget = error;
        }

        return widget;
    }
}
