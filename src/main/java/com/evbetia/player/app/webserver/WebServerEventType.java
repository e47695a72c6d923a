/*
 * Two event kinds named for the server's add and minus operations.
 */
package com.evbetia.player.app.webserver;

public enum WebServerEventType {

    WEB_SERVER_ADD,
    WEB_SERVER_MINUS

}
