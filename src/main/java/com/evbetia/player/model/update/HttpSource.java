/*
 * Wraps a URL string as a CharSequence that also acts as a connection handler, so it can be passed
 * wherever a URL is expected and still set up the connection. Character access, toString, hashCode
 * and equals use only the URL. initConnection and onResponse forward to an optional wrapped
 * handler.
 */
package com.evbetia.player.model.update;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * URL character sequence that can additionally customize the HTTP connection.
 */
public class HttpSource implements CharSequence, IHttpConnHandler {
	private String requestMethood;
	private String url;
	private IHttpConnHandler connInitializer;	
	
	public HttpSource(String url) {
		super();
		this.url = url;
	}

	public HttpSource(String url, IHttpConnHandler connInitializer) {
		super();
		this.url = url;
		this.connInitializer = connInitializer;
	}

	@Override
	public void initConnection(HttpURLConnection connection) throws IOException {
		IHttpConnHandler ci = connInitializer;
		
		if (ci!=null) ci.initConnection(connection);
		
		String rm = getRequestMethood();
		
		// The wrapped initializer runs first, then a non-null request method replaces whatever
		// method the connection has by then.
		if (rm!=null && !rm.equals(connection.getRequestMethod())) {
			connection.setRequestMethod(rm);
		}		
	}

	@Override
	public boolean onResponse(HttpURLConnection connection) throws IOException {
		IHttpConnHandler ci = connInitializer;
		if (ci!=null) {
			return ci.onResponse(connection);
		}
		// With no wrapped handler, the response counts as not handled.
		return false;
	}

    @Override
    public int length() {
        return url.length();
    }

    @Override
    public char charAt(int index) {
        return url.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return url.subSequence(start, end);
    }
    
    @Override
	public String toString() {
		return url;
	}

	@Override
	public int hashCode() {
		return url.hashCode();
	}

	/**
	 * Only another HttpSource with the same URL is equal; a plain String with the same text is
	 * not, which affects the URL lookup in the binary handler registry.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof HttpSource) {
			return url.equals(((HttpSource)obj).url);
		}
		return false;
	}

	public String getRequestMethood() {
		return requestMethood;
	}
}
