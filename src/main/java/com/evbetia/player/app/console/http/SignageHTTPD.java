/*
 * Serves the console over HTTP. Every request must carry Basic credentials that match the
 * configured user name and password. Paths under /service/ run a console command and answer with
 * its result as JSON, and any other path returns a small HTML greeting page. The command is picked
 * by the method query parameter and runs against the player API, which is obtained by binding the
 * service client on each request.
 */
package com.evbetia.player.app.console.http;

import com.google.gson.Gson;
import com.evbetia.player.app.api.IPlayerApi;
import com.evbetia.player.app.api.IPlayerApiServiceClient;
import com.evbetia.player.app.console.api.ControlCommandRouter;
import com.evbetia.player.util.Strings;
import fi.iki.elonen.NanoHTTPD;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

public class SignageHTTPD extends NanoHTTPD {

    static final String SERVICE_PATH = "/service/";
    Gson gson = new Gson();
    IPlayerApiServiceClient apiClient;
    String userName;
    String password;

    public SignageHTTPD(IPlayerApiServiceClient apiClient, int port, String userName, String password) {
        super(port);
        this.apiClient = apiClient;
        this.userName = userName;
        this.password = password;
    }

    @Override
    public Response serve(IHTTPSession session) {
        // HTTP Basic authentication with the console's user name and password from the settings
        String credentials = Strings.base64((userName + ":" + password).getBytes(Strings.UTF8));
        // Rebuilds the expected header value on each request and compares it whole. A missing
        // header is null and fails the check.
        if (!("Basic " + credentials).equals(session.getHeaders().get("authorization"))) {
            Response response = newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "Unauthorized");
            // The challenge header makes browsers prompt for credentials.
            response.addHeader("WWW-Authenticate", "Basic realm=\"console\"");
            return response;
        }
        String msg = "<html><body><h1>Hello server</h1>\n";
        Method method = session.getMethod();
        String uri = session.getUri();
        Map<String, String> params = session.getParms();
        if (uri.startsWith(SERVICE_PATH)) {
            // The text after /service/ is passed along, but only the method parameter chooses the
            // command; for example, /service/x?method=getTime yields {"time": ...}.
            Map<String, Object> result = invokeService(uri.substring(SERVICE_PATH.length()), params, session);
            return newFixedLengthResponse(Response.Status.OK, "application/json",
                    gson.toJson(result));
        } else {
            System.out.println(method + " '" + uri + "' ");
            String username = params.get("username");
            if (username == null) {
                msg += "<form action='?' method='get'>\n"
                        + "  <p>Your name: <input type='text' name='username'></p>\n" + "</form>\n";
            } else {
                msg += "<p>Hello, " + StringEscapeUtils.escapeHtml4(username) + "!" + "</p>";
            }
        }
        return newFixedLengthResponse(msg + "</body></html>\n");
    }

    private Map<String, Object> invokeService(String path, Map<String, String> params, IHTTPSession session) {
        Map<String, Object> result = new LinkedHashMap<>();
        ControlCommandRouter commandHandler = null;
        try {
            // valueOf is case-sensitive and throws for an unknown name or a missing (null)
            // parameter. Both are caught here, so the reply becomes an error entry.
            commandHandler = ControlCommandRouter.valueOf(params.get("method"));
        } catch (Exception e) {
            setError(result, "command '" + params.get("method") + "'not found");
        }
        if (commandHandler != null) {
            try {
                commandHandler.invoke(getPlayerApi(), params, result);
            } catch (Throwable e) {
                setError(result,"command error: " + e);
            }
        }
        return result;
    }

    private void setError(Map<String,Object> map, String detail) {
        map.put("status","error");
        map.put("detail", detail);
    }

    /**
     * Binds the service client on each call, passing a 5000 ms limit to bindAndWait.
     */
    IPlayerApi getPlayerApi() throws Throwable{
        return apiClient.bindAndWait(5000L);
    }


}
