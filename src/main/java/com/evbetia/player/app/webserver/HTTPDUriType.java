/*
 * Maps each exact, case-sensitive request path to a handler case; getHTTPDUriTypeByUri returns
 * null for any other path, including one with a trailing slash.
 */
package com.evbetia.player.app.webserver;

public enum HTTPDUriType {

    ADD("/add"),
    MINUS("/minus"),
    RESET_COUNTER("/resetCounter"),
    EVENT("/event"),
    GET_PROPS("/getProps");

    private final String uri;

    HTTPDUriType(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public static HTTPDUriType getHTTPDUriTypeByUri(String uri) {
        for (HTTPDUriType uriType : values()) {
            if (uriType.getUri().equals(uri)) {
                return uriType;
            }
        }
        return null;
    }

}
