/*
 * Sends one GET request to a URL with the app context's connect and read timeouts, and reports
 * only the status code and message. The response body is never read, and the connection is
 * disconnected on every exit.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.IAppContext;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class Http {

	public static HttpResponse hit(IAppContext appContext, CharSequence src) throws IOException {
		URL u = new URL(src.toString());
		
		HttpURLConnection conn = (HttpURLConnection)u.openConnection();
		try {
			conn.setConnectTimeout(appContext.getConnectionTimeout());
			conn.setReadTimeout(appContext.getReadTimeout());
			conn.setRequestMethod("GET");
			conn.setDoOutput(false);

			// Runs after the defaults are set, so a source such as HttpSource can override the
			// method or add headers.
			if (src instanceof IHttpConnHandler) {
				((IHttpConnHandler)src).initConnection(conn);
			}

			conn.connect();
			
			int httpStatus = conn.getResponseCode();
			String message = conn.getResponseMessage();
			
			return new HttpResponse("", message, httpStatus);

		} finally {
			conn.disconnect();
		}		

	}

	public static class HttpResponse {
		public final String responseMessage;
		public final int responseCode;

		public HttpResponse(String body, String responseMessage,
				int responseCode) {
			super();
			this.responseMessage = responseMessage;
			this.responseCode = responseCode;
		}

	}
}
