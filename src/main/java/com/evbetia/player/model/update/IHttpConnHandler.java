package com.evbetia.player.model.update;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * HttpSource implements this, and the handlers pick it up when it is passed as the url.
 */
public interface IHttpConnHandler {
	/**
	 * Invoked before load on already created connection
	 */
	void initConnection(HttpURLConnection connection) throws IOException;

	/**
	 * Invoked after load on the connection
	 * @return true if the response has been handled
	 */
	public boolean onResponse(HttpURLConnection connection) throws IOException;
}
