/*
 * Contract the server uses to hand GET parameters or POST bodies, with the matched path type, to
 * the handler.
 */
package com.evbetia.player.app.webserver;

import java.util.List;
import java.util.Map;

public interface IEvbetiaHTTPDManager {

    WebServerAnswerModel setGetMethodParams(Map<String, List<String>> parameters, HTTPDUriType uriType);

    WebServerAnswerModel setPostBody(String body, HTTPDUriType uriType);

    void resetCounter();

}
