/*
 * Embedded HTTP server on NanoHTTPD that passes GET query parameters or POST bodies to an
 * IEvbetiaHTTPDManager and writes back its answer as JSON. serve matches the request path to an
 * HTTPDUriType, which is null for unknown paths. A POST body is read up to the byte count in
 * content-length. getResponse then turns the WebServerAnswerModel's status and JSON into a
 * fixed-length response. Any other HTTP method goes to NanoHTTPD's default serve.
 */
package com.evbetia.player.app.webserver;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.update.JsonPostConnectionHandler;
import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class EvbetiaHTTPD extends NanoHTTPD {

    private static final String TAG = "EvbetiaHTTPD";

    private static final String CONTENT_TYPE = "application/json";

    private final IEvbetiaHTTPDManager manager;

    public EvbetiaHTTPD(int port, IEvbetiaHTTPDManager manager) {
        super(port);
        this.manager = manager;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Method method = session.getMethod();
        HTTPDUriType uriType = HTTPDUriType.getHTTPDUriTypeByUri(session.getUri());
        WebServerAnswerModel answerModel;
        switch (method) {
            case GET:
                Map<String, List<String>> parameters = session.getParameters();
                answerModel = manager.setGetMethodParams(parameters, uriType);
                return getResponse(answerModel);
            case POST:
                Response response;
                try {
                    Map<String, String> headers = session.getHeaders();
                    // The header key is looked up in lower case; when the header is absent the
                    // value is null and the parse below fails.
                    String contentLength = headers.get("content-length");
                    int contentSize;
                    // A missing or non-numeric length is rethrown as IOException, so the single
                    // catch below answers 400 for every bad-length case.
                    try {
                        contentSize = Integer.parseInt(contentLength);
                    } catch (NumberFormatException nfe) {
                        throw new IOException("invalid content length: " + contentLength);
                    }
                    if (contentSize < 0) {
                        throw new IOException("invalid content length: " + contentSize);
                    }
                    byte[] buffer = readBody(session.getInputStream(), contentSize);
                    // Decodes with the platform default charset.
                    String body = new String(buffer);
                    answerModel = manager.setPostBody(body, uriType);
                    response = getResponse(answerModel);
                } catch (IOException e) {
                    e.printStackTrace();
                    AppContext.logger().error(TAG, "incorrect POST body", e);
                    // This 400 carries the plain status description, not the JSON error object the
                    // manager builds.
                    response = newFixedLengthResponse(Response.Status.BAD_REQUEST.getDescription());
                }
                return response;
            default:
                return super.serve(session);
        }
    }

    private Response getResponse(WebServerAnswerModel answerModel) {
        Response.Status status = answerModel.getAnswerType();
        byte[] body = JsonPostConnectionHandler.getJsonBodyLikeByte(answerModel.getAnswer());
        Response response;
        // Only OK and BAD_REQUEST send the manager's JSON; any other status gets a plain
        // BAD_REQUEST description instead.
        switch (status) {
            case OK:
                response = getResponse(body, Response.Status.OK);
                break;
            case BAD_REQUEST:
                response = getResponse(body, Response.Status.BAD_REQUEST);
                break;
            default:
                response = newFixedLengthResponse(Response.Status.BAD_REQUEST.getDescription());
                break;
        }
        return response;
    }

    private static byte[] readBody(InputStream in, int contentSize) throws IOException {
        byte[] chunk = new byte[8192];
        // Initial capacity is capped at the chunk size, so a large declared length does not
        // allocate its full size up front.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(contentSize, chunk.length));
        int remaining = contentSize;
        // Reads in chunks of at most 8192 bytes, e.g. a length of 10000 takes one read of up to
        // 8192, then reads for the remaining 1808.
        while (remaining > 0) {
            int read = in.read(chunk, 0, Math.min(chunk.length, remaining));
            // If the stream ends early, the bytes read so far are returned without an error.
            if (read < 0) {
                break;
            }
            out.write(chunk, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }

    private Response getResponse(byte[] body, Response.Status status) {
        return newFixedLengthResponse(status, CONTENT_TYPE, new ByteArrayInputStream(body), body.length);
    }

}
