/*
 * Runs HTTPS requests on a new background thread per call. httpsGet and httpsPost both delegate to
 * httpsRequest, which opens an HttpsURLConnection with timeouts from appContext and applies
 * setupSslConnection. It then writes the params as a UTF-8 query string into the request body,
 * reads the whole reply into a string and passes it to an IResultHandler, mapping failures to
 * messages. The returned AsyncRequestToken holds the worker thread, and ResultEntity is the base
 * for JSON replies carrying result and message fields.
 */
package com.evbetia.player.app.service;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.Strings;
import com.evbetia.util.OsUtil;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;

import org.apache.commons.io.IOUtils;

public class AbstractHttpService extends Loggable {

  private static final String CLIENT_KEY = "YOUR_CLIENT_KEY";

  protected IAppContext appContext;

  public AbstractHttpService(IAppContext appContext) {
    this.appContext = appContext;
  }

  protected AsyncRequestToken httpsPost(final String url, final Map<String, String> params, IResultHandler resultHandler) {
    return httpsRequest(url, "POST", params, resultHandler);
  }

  protected AsyncRequestToken httpsGet(final String url, final Map<String, String> params, IResultHandler resultHandler) {
    return httpsRequest(url, "GET", params, resultHandler);
  }

  /**
   * Returns as soon as the worker thread is started, so both handler callbacks run on that thread,
   * not the UI thread; an exception thrown from onResult falls into the catch blocks below and
   * also reaches onError.
   */
  protected AsyncRequestToken httpsRequest(final String url, final String method, final Map<String, String> params,
      IResultHandler resultHandler) {
    AsyncRequestToken request = new AsyncRequestToken();
    request.thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          if (isLogDebug()) {
            logDebug("https "+method+" "+url);
          }
          URL urlDesc = new URL(url);
          HttpsURLConnection connection = (HttpsURLConnection) urlDesc.openConnection();
          connection.setConnectTimeout(appContext.getConnectionTimeout());
          connection.setReadTimeout(appContext.getReadTimeout());
          connection.setRequestMethod(method);
          connection.setDoInput(true);
          connection.setDoOutput(true);
          connection.setInstanceFollowRedirects(true);

          // Must run before connect(), since the hostname verifier and request properties cannot
          // be changed once the connection is open.
          setupSslConnection(connection);

          connection.connect();

          // The params are sent in the body for every method, including GET, which is why doOutput
          // is set above.
          OutputStream os = connection.getOutputStream();// write data
          try {
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));
            String query = Strings.buildQueryString(params).toString();
            writer.write(query);
            writer.flush();
            writer.close();
          } finally {
            os.close();
          }// end of writing

          // The reply is fully read and decoded as UTF-8 before onResult is called; disconnect
          // runs even if reading or the handler fails.
          try {
            InputStream is = connection.getInputStream();// read data
            String result;
            try {
              StringWriter str = new StringWriter();
              IOUtils.copy(is, str, Strings.UTF8);
              result = str.toString();
            } finally {
              is.close();
            }
            resultHandler.onResult(request, result, connection);
          } finally {
            connection.disconnect();
          }
        } catch (SSLHandshakeException e) {
          resultHandler.onError(request, e, "HTTPS error: invalid or expired certificate");
        } catch (FileNotFoundException e) {
          resultHandler.onError(request, e, "Service is not available");
        } catch (EOFException e) {
          resultHandler.onError(request, e, "Connection closed");
        } catch (IOException e) {
          String message = e.getMessage();
          // Falls back to the exception's toString so the handler never gets "null", e.g.
          // "Connection error: java.net.SocketTimeoutException".
          if (message == null) {
            message = ""+e;
          }
          resultHandler.onError(request, e, "Connection error: " + message);
        } catch (Exception e) {
          String message = e.getMessage();
          if (message == null) {
            message = ""+e;
          }
          resultHandler.onError(request, e, "Error: " + message);
        }
      }
    });
    request.thread.start();

    return request;
  }

  /**
   * Accepts a host only when the name being checked equals the host of the URL it was built with;
   * the SSL session is not inspected.
   */
  protected static class BypassHostVerifier implements HostnameVerifier {
    URL url;

    BypassHostVerifier(URL url) {
      this.url = url;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
      if (hostname.equals(url.getHost())) {
        return true;
      } else {
        return false;
      }
    }
  }

  protected String getClientKey() {
    return CLIENT_KEY;
  }

  /**
   * Both callbacks are invoked on the request's worker thread; implementations that touch the UI
   * must hand off themselves.
   */
  public interface IResultHandler {
    public void onError(AsyncRequestToken request, Exception e, String message);

    public void onResult(AsyncRequestToken request, String result, HttpURLConnection connection);
  }

  /**
   * Configures SSL hostname bypass if the host is marked as a bypass host in AppContext.
   */
  public static void setupSslConnection(HttpsURLConnection connection) {
    final URL url = connection.getURL();
    // The branches are exclusive: a bypass host never gets the connection-close header, even on
    // Android behind a proxy.
    if (AppContext.isBypassSSLHost(url)) {
      connection.setHostnameVerifier(new BypassHostVerifier(url));
    } else if (OsUtil.isAndroid() && System.getProperty("http.proxyHost") != null) {
      // on Android behind a proxy, do not keep the connection alive
      connection.setRequestProperty("connection","close");
    }
  }

  public static class ResultEntity {
    @Expose
    String result;
    @Expose
    String message;

    protected ResultEntity() {
    }

    /**
     * Case-insensitive, so "ok" and "OK" both succeed; a missing result field counts as failure.
     */
    public boolean isSuccessfull() {
      return (result != null && "OK".equals(result.toUpperCase()));
    }

    /**
     * Appends the server's message in parentheses after two spaces, e.g. "Screen list has failed
     * (expired)"; without one the two spaces still trail.
     */
    public String getMessage(String message) {
      return message + "  " + (this.message != null ? "(" + this.message + ")" : "");
    }
  }

  /**
   * Passed back in every callback so a caller can match results to the request it started; thread
   * is set by httpsRequest before starting.
   */
  public static class AsyncRequestToken {
    protected Thread thread;

    public AsyncRequestToken() {
    }
  }
}
