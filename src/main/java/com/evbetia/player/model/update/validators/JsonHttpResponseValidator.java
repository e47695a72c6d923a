/*
 * Accepts a response only when its content type starts with application/json or application/text
 * and the file parses as JSON whose root object has a field named requiredElement. Jackson streams
 * the file and skips each field's value, so a large body is never held whole in memory. Parse
 * errors become InvalidResponseException.
 */
package com.evbetia.player.model.update.validators;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Parses http response as JSON and checks for expected JSON root attribute
 */
public class JsonHttpResponseValidator  extends HttpResponseValidatorBase {
    JsonFactory JSON_FACTORY = new JsonFactory();
    final String requiredElement;

    public JsonHttpResponseValidator(String requiredElement) {
        this.requiredElement = requiredElement;
    }

    @Override
    public void validateAfterConnect(HttpURLConnection conn, String cacheFileName, String sizeFileName) throws IOException {
        validateContentType(conn, "application/json", "application/text");
    }

    @Override
    public void validateBeforeCommit(File tmpFile) throws IOException {
        JsonParser jParser = null;
        try {
            jParser = JSON_FACTORY.createParser(tmpFile);
            JsonToken token = jParser.nextToken();
            // With a required field the root must be an object. With none, any first token passes
            // and the loop only walks the rest.
            if(requiredElement != null && token != JsonToken.START_OBJECT)
                throw new InvalidResponseException("JSON root element must be JSON object");
            boolean hasRootElement = false;
            // each iteration steps over a field name and then its value
            while ((token = jParser.nextToken()) != JsonToken.END_OBJECT && token != null
                    && (token = jParser.nextToken()) != JsonToken.END_ARRAY && token != null) {
                // The parser sits on the field's value here, and getCurrentName still reports that
                // field's name. skipChildren then jumps past a nested object or array, so only
                // top-level names are compared. Example: {"a":{"b":1},"items":[]} with "items"
                // skips the a object and matches on the second pass.
                if(requiredElement != null && jParser.getCurrentName().equals(requiredElement)) {
                    hasRootElement = true;
                }
                jParser.skipChildren();
            }
            // in case requiredElement == null, we just check root element is parsed
            if((requiredElement != null) && !hasRootElement) {
                throw new InvalidResponseException("JSON root element " + requiredElement + " not found in " + tmpFile);
            }
        } catch (JsonParseException e) {
            throw new InvalidResponseException("JSON validation failed", e);
        } finally {
            if (jParser != null)
                jParser.close();
        }
    }
}
