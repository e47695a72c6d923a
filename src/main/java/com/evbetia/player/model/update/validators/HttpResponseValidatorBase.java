/*
 * Gives validators empty versions of all three hooks, so a subclass overrides only the checks it
 * needs, and adds a shared content-type check.
 */
package com.evbetia.player.model.update.validators;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;

public abstract  class HttpResponseValidatorBase implements IHttpResponseValidator {

    @Override
    public void validateBeforeConnect(String cacheFileName, String sizeFileName) throws IOException {

    }

    @Override
    public void validateAfterConnect(HttpURLConnection conn, String cacheFileName, String sizeFileName) throws IOException {

    }

    @Override
    public void validateBeforeCommit(File tmpFile) throws IOException {

    }

    /**
     * Matches case-insensitively by prefix, so "application/JSON; charset=UTF-8" passes for
     * "application/json". A missing header or no matching prefix throws IOException to the caller.
     */
    protected void validateContentType(HttpURLConnection conn, String... acceptablePrefixes) throws IOException {
        String type = conn.getContentType();
        if(type == null)
            throw new IOException("'content-type' header is not found");
        for (String acceptablePrefix : acceptablePrefixes) {
            if(type.toLowerCase().startsWith(acceptablePrefix.toLowerCase()))
                return;
        }
        throw new IOException("'content-type' header is incorrect: " + type + " doesn't start with one of " + Arrays.toString(acceptablePrefixes));
    }

}
