/*
 * Adds a value check to the JSON root check. After the content-type test, the file is streamed and
 * its top-level fields are scanned for requiredElement and for a field whose text equals
 * requiredAttributeValue. That field is either a top-level name (requiredAttribute) or a name
 * inside a top-level object (requiredAttributeChild: first names the object, second the inner
 * field), and each constructor sets one of them and leaves the other null. A missing element
 * fails, but a different value fails only when a non-empty value was read.
 */
package com.evbetia.player.model.update.validators;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.evbetia.player.util.Pair;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Parses http response as JSON and checks for expected JSON root attribute
 */
public class JsonValueHttpResponseValidator extends HttpResponseValidatorBase {
    static final JsonFactory JSON_FACTORY = new JsonFactory();
    final String requiredElement;
    final String requiredAttribute;
    final String requiredAttributeValue;
    final Pair<String, String> requiredAttributeChild;

    public JsonValueHttpResponseValidator(String requiredElement, String requiredAttribute, String requiredAttributeValue) {
        this.requiredElement = requiredElement;
        this.requiredAttribute = requiredAttribute;
        this.requiredAttributeValue = requiredAttributeValue;
        this.requiredAttributeChild = null;
    }

    public JsonValueHttpResponseValidator(String requiredElement, Pair<String, String> requiredAttribute, String requiredAttributeValue) {
        this.requiredElement = requiredElement;
        this.requiredAttribute = null;
        this.requiredAttributeValue = requiredAttributeValue;
        this.requiredAttributeChild = requiredAttribute;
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
            if (requiredElement != null && token != JsonToken.START_OBJECT)
                throw new IOException("JSON root element must be JSON object");
            boolean hasRootElement = false;
            boolean hasRootAttributeValue = false;
            String attributeValue = null;
            // each iteration steps over a field name and then its value
            while (jParser.nextToken() != JsonToken.END_OBJECT && jParser.nextToken() != JsonToken.END_ARRAY && jParser.getCurrentToken() != null) {
                // As in the other checks in this loop, getCurrentName is the field whose value the
                // parser is now on.
                if (requiredElement != null && jParser.getCurrentName().equals(requiredElement)) {
                    hasRootElement = true;
                }
                if (requiredAttribute != null && requiredAttribute.equals(jParser.getCurrentName())) {
                    // getText returns the value as text, so a number 3 is compared as "3".
                    // ObjectUtils.equals treats two nulls as equal.
                    attributeValue = jParser.getText();
                    if (ObjectUtils.equals(requiredAttributeValue, attributeValue))
                        hasRootAttributeValue = true;
                } else if (requiredAttributeChild != null && jParser.getCurrentName().equals(requiredAttributeChild.first) && jParser.getCurrentToken() == JsonToken.START_OBJECT) {
                    // Walks the child object token by token: each field-name token and then its
                    // value token. Both report the same current name, so for a matching field
                    // attributeValue ends as the value's text. skipChildren steps over nested
                    // objects or arrays inside the child.
                    while (jParser.nextToken() != JsonToken.END_OBJECT) {
                        if(jParser.getCurrentName().equals(requiredAttributeChild.second)) {
                            attributeValue = jParser.getText();
                            if (ObjectUtils.equals(requiredAttributeValue, attributeValue))
                                hasRootAttributeValue = true;
                        }
                        jParser.skipChildren();
                    }
                }
                // After a child-object scan the parser is on that object's END_OBJECT, where
                // skipChildren does nothing. Otherwise it steps over a nested value.
                jParser.skipChildren();
            }
            // in case requiredElement == null, we just check root element is parsed
            if ((requiredElement != null) && !hasRootElement) {
                throw new InvalidResponseException("JSON root element " + requiredElement + " not found in " + tmpFile);
            }
            // A missing or empty value is tolerated, and attributeValue holds the last value read.
            // Example: with required value "2", "version":"1" throws, while no matching field at
            // all passes.
            if (((requiredAttribute != null || requiredAttributeChild != null) && !hasRootAttributeValue) ) {
                String attr = requiredAttribute != null ? requiredAttribute : requiredAttributeChild.first + "." + requiredAttributeChild.second;
                if (!StringUtils.isEmpty(attributeValue))
                    throw new InvalidResponseException("JSON attribute " + attr + "=" + requiredAttributeValue + " does not match " + attributeValue + " in " + tmpFile, true);
            }
        } catch (JsonParseException e) {
            throw new InvalidResponseException("JSON validation failed", e);
        } finally {
            if (jParser != null)
                jParser.close();
        }
    }
}
