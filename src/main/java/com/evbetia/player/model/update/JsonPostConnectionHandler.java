/*
 * Static helpers for sending JSON by HTTP POST: they configure an HttpURLConnection for a JSON
 * request and response, wrap arrays and objects in each other, turn a string list into a JSON
 * array of strings, and serialize an object to UTF-8 bytes for the request body.
 */
package com.evbetia.player.model.update;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.evbetia.player.util.Strings;

import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.List;

public class JsonPostConnectionHandler {

    public static void setConnectionParameters(HttpURLConnection connection){
        try {
            // A ProtocolException here is printed and swallowed, so the headers and input/output
            // flags below are then not set.
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoInput(true);
            connection.setDoOutput(true);
        } catch (ProtocolException e) {
            e.printStackTrace();
        }

    }

    public static JsonObject createJsonWithArray(String objectKey, JsonArray array){
        JsonObject json =  new JsonObject();
        json.add(objectKey,array);
        return json;
    }

    public static JsonArray createArrayWithJson(JsonObject object){
        JsonArray jsonArray = new JsonArray();
        jsonArray.add(object);
        return jsonArray;
    }


    public static JsonArray createJsonArrayFromList(List<String> list){
        JsonArray jsonArray = new JsonArray();
        for (String str : list) {
            // Each string becomes its own JSON string primitive, keeping the list order.
            jsonArray.add(new JsonPrimitive(str));
        }
        return jsonArray;
    }

    public static byte[] getJsonBodyLikeByte(JsonObject jsonObject){
        return jsonObject.toString().getBytes(Strings.UTF8);
    }

}
