/*
 * Three validation hooks, named for the points before connecting, after connecting and before
 * committing a temporary file. Each hook rejects by throwing IOException.
 */
package com.evbetia.player.model.update.validators;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

public interface IHttpResponseValidator {
    void validateBeforeConnect(String cacheFileName, String sizeFileName) throws IOException;
    void validateAfterConnect(HttpURLConnection conn, String cacheFileName, String sizeFileName) throws IOException;
    void validateBeforeCommit(File tmpFile) throws IOException;
}
