/*
 * Signs outgoing fetch requests. Each call builds a fresh triple: a hex timestamp, a hex random
 * value, and an MD5-based signature over the timestamp, the environment's fetch key and the random
 * value. The triple is then written as query parameters, a header map, or request properties on an
 * HttpURLConnection. The creative variants add one entry after the base triple.
 */
package com.evbetia.player.app.service.user;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.TimeProvider;

import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

public class AccessService implements IAccessService {

  private static final SecureRandom RANDOM = new SecureRandom();

  IAppContext appContext;

  public AccessService(IAppContext appContext) {
    this.appContext = appContext;
  }

  FetchParams createFetchParams() {
    String ts = Long.toHexString(TimeProvider.DEFAULT_TIME_PROVIDER.getCurrentTime());
    // Masking the sign bit keeps the value non-negative, so toHexString yields at most 16 digits
    // instead of the two's-complement form of a negative long.
    String rd = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    // With standard Base64, the 16-byte MD5 digest becomes 24 characters ending in ==. The regex
    // drops that padding and any + or /, leaving at most 22 characters that can go into a URL or
    // header without escaping.
    String sig = Strings.base64(DigestUtils.md5((ts + appContext.getFetchKey(appContext.getEnvSeed()) + rd).getBytes())).replaceAll("[\\+=\\/]+", "");
    return new FetchParams(sig, ts, rd);
  }

  @Override
  public String getFetchParams() {
    FetchParams params = createFetchParams();
    return "_nc_ftoken=" + params.sig + "&_nc_fts=" + params.ts + "&_nc_frd=" + params.rd;
  }

  @Override
  public String getFetchParams(String creative) {
    return getFetchParams() + "&creative=" + creative;
  }

  @Override
  public Map<String,String> getFetchHeaders(Map<String,String> headers) {
    FetchParams params = createFetchParams();
    // A null map is replaced by a new HashMap; otherwise the caller's own map is modified and
    // returned.
    if (headers == null) headers = new HashMap<String, String>();

    headers.put("nc-ftoken", params.sig);
    headers.put("nc-fts", params.ts);
    headers.put("nc-frd", params.rd);
    return headers;
  }

  @Override
  public Map<String, String> getFetchHeaders(String creative, Map<String, String> basic) {
    Map<String, String> headers = getFetchHeaders(basic);
    headers.put("nc-creative", creative);
    return headers;
  }

  @Override
  public void setFetchHeaders(HttpURLConnection connection) {
    FetchParams params = createFetchParams();
    connection.addRequestProperty("nc-ftoken", params.sig);
    connection.addRequestProperty("nc-fts", params.ts);
    connection.addRequestProperty("nc-frd", params.rd);
  }
  @Override
  public void setFetchHeaders(String creative, HttpURLConnection connection) {
    setFetchHeaders(connection);
    connection.addRequestProperty("nc-creative", creative);
  }

  static class FetchParams {
    protected final String sig;
    protected final String ts;
    protected final String rd;

    public FetchParams(String sig, String ts, String rd) {
      this.sig = sig;
      this.ts = ts;
      this.rd = rd;
    }
  }
}
