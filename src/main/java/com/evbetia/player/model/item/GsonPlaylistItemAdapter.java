/*
 * Gson adapter that chooses a playlist item class from the file extension of its creativeKey:
 * "cnt" maps to CompositeItem, image extensions to PhotoItem and video extensions to VideoItem.
 * Serialization delegates using the runtime class, so subclass fields are written. Deserialization
 * never returns null for a JSON object: a missing key, an unknown extension or a null result from
 * the context each produces an ErrorItem that carries the raw JSON.
 */
package com.evbetia.player.model.item;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.util.CollectionsUtil;

import java.lang.reflect.Type;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class GsonPlaylistItemAdapter implements JsonDeserializer<PlaylistItem<?>>,
        JsonSerializer<PlaylistItem<?>> {

    /**
     * getTypeByExt lowercases the extension before lookup, so an entry matches only if its key is
     * stored in lower case.
     */
    private static Map<String, Class<? extends PlaylistItem<?>>> extItemMap = CollectionsUtil.newHashMap(12);

    static {
        extItemMap.put("cnt", CompositeItem.class);
        for (String s : MediaType.imageExt) {
            extItemMap.put(s, PhotoItem.class);
        }
        for (String s : MediaType.videoExt) {
            extItemMap.put(s, VideoItem.class);
        }
    }

    @Override
    public JsonElement serialize(PlaylistItem<?> item, Type type, JsonSerializationContext context) {
        if (item == null) {
            return null;
        }
        // The runtime class is used rather than the declared type, so the fields of the concrete
        // item subclass are serialized.
        return context.serialize(item, item.getClass());
    }

    @Override
    public PlaylistItem<?> deserialize(JsonElement json, Type type, JsonDeserializationContext context)
    throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        if (!jsonObject.has("creativeKey")) {
            return new ErrorItem(null, "item has no creative key", jsonObject);
        }

        String key = jsonObject.get("creativeKey").getAsString();
        // For example, "a/promo.MP4" gives "MP4", which getTypeByExt lowercases to "mp4" before
        // the lookup.
        String ext = FilenameUtils.getExtension(key);
        PlaylistItem<?> item = null;
        Class<? extends PlaylistItem<?>> itemClass = getTypeByExt(ext);
        if (itemClass != null) {
            item = context.deserialize(json, itemClass);
        }

        if (item == null) {
            String error = "unsupported item type '" + ext + "' for key " + key;
            item = new ErrorItem(key, error, jsonObject);
        }

        return item;
    }

    private static Class<? extends PlaylistItem<?>> getTypeByExt(String ext) {
        if (ext != null) {
            return extItemMap.get(ext.toLowerCase(Locale.ROOT));
        }
        return null;
    }


}
