/*
 * Builds an OAuth 1.0 Authorization header with an HMAC-SHA1 signature. buildAuthorizationHeader
 * sets a fresh nonce and timestamp and then calls computeSignature. That method collects the oauth
 * parameters and the URL's query parameters into a sorted map and joins them into the signature
 * base string, which OAuthSigner signs. getAuthorizationHeader then prints the stored fields.
 * Before signing, computeSignature writes characters of cd into ck at positions from a shared byte
 * table. Both ck and cd must be set beforehand, and ck stays changed across calls.
 */
package com.evbetia.player.util.oauth;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.util.HttpUtil;
import com.evbetia.player.util.TimeProvider;
import com.evbetia.player.util.escaper.Escaper;
import com.google.common.net.PercentEscaper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class OAuthBuilder {

  /**
   * Leaves only letters, digits and "-_.~" unescaped, and writes spaces as %20, as OAuth 1.0
   * requires.
   */
  private static final PercentEscaper ESCAPER = new PercentEscaper("-_.~", false);
  private static final Random RANDOM = new SecureRandom();
  public OAuthSigner signer = new OAuthSigner();
  public String nonce;
  public String timestamp;
  public String signatureMethod;
  public String version;
  public String callback;
  public String realm;
  public String verifier;
  public StringBuilder cd;
  public String httpMethod = "GET";
  public String signature;
  public String tk;
  public StringBuilder ck;

  /**
   * Holds the first two characters of ck, copied at each signing; escapeUrl compares against them.
   */
  private final StringBuilder confPref = new StringBuilder("  ");

  private static final byte[] oauthIdx = new byte[]{0x62, 0x73, 0x14, 0x53, 0x69, 0x7d, 0x4f, 0x45, 0x53, 0x57, 0x4e, 0x48, 0x45, 0x57, 0x48, 0x51};
  /**
   * When false, names and values pass through unchanged everywhere, including the signature base
   * string.
   */
  public boolean escape = true;

  IAppContext appContext;

  /**
   * Handed to OAuthSigner, which applies it to the consumer secret before building the HMAC key.
   */
  private final Escaper URL_ESCAPER = new Escaper() {
    @Override
    public String escape(String string) {
      return escapeUrl(string);
    }
  };

  public OAuthBuilder(IAppContext appContext) {
    this.appContext = appContext;
  }

  protected void computeNonce() {
    // A random 64-bit value as lowercase hex without leading zeros, so at most 16 characters.
    nonce = Long.toHexString(RANDOM.nextLong());
  }

  protected void computeTimestamp() {
    // Whole seconds; 123,456 ms becomes "123".
    timestamp = Long.toString(TimeProvider.currentTimeMillis() / 1000L);
  }

  protected void computeSignature(String method, String url)
          throws GeneralSecurityException, MalformedURLException {

    HttpUtil.UrlData urlData = HttpUtil.parseUrl(url, false);

    OAuthSigner inst = signer;
    String signatureMethod = this.signatureMethod = inst.getSignatureMethod();

    TreeMap<String, String> paramsMap = new TreeMap<String, String>();

    putParameterIfValueNotNull(paramsMap, "oauth_callback", callback);
    putParameterIfValueNotNull(paramsMap, "oauth_nonce", nonce);
    putParameterIfValueNotNull(paramsMap, "oauth_signature_method", signatureMethod);
    putParameterIfValueNotNull(paramsMap, "oauth_timestamp", timestamp);
    putParameterIfValueNotNull(paramsMap, "oauth_token", tk);
    putParameterIfValueNotNull(paramsMap, "oauth_verifier", verifier);
    putParameterIfValueNotNull(paramsMap, "oauth_version", version);

    // Requires ck to have at least two characters.
    confPref.setCharAt(0, ck.charAt(0));
    confPref.setCharAt(1, ck.charAt(1));

    // the index table is decoded with the environment seed once, on first use
    synchronized (oauthIdx) {
      if (oauthIdx[oauthIdx.length - 1] == 0x51) {
        int[] seed = appContext.getEnvSeed();
        for (int i = 0; i < oauthIdx.length; i++) {
          oauthIdx[i] ^= seed[i];
        }
      }
    }

    // Stops at the table's first zero entry; each entry is a position in ck, and cd supplies one
    // character per entry in order.
    for (int i = 0; i < oauthIdx.length && oauthIdx[i] != 0; i++) {
      ck.setCharAt(oauthIdx[i], cd.charAt(i));
    }

    // ck is read only after the copy loop, so the signed key and the header key match.
    putParameterIfValueNotNull(paramsMap, "oauth_consumer_key", ck.toString()); // Must be after ck is filled from cd.

    // Query parameter names are escaped but values are not, and null values are skipped. All
    // elements of a collection are kept under the same name, in sorted value order.
    for (Map.Entry<String, Object> q : urlData.queryParameters.entrySet()) {
      Object value = q.getValue();
      if (value != null) {
        String key = q.getKey();

        if (value instanceof Collection<?>) {
          Collection<?> collectionValue = (Collection<?>) value;
          putParameterValues(paramsMap, key, collectionValue);
        } else {
          putParameter(paramsMap, key, value, false);
        }
      }
    }

    // The TreeMap yields keys in sorted order, and the joined string is name=value pairs separated
    // by '&'.
    StringBuilder pb = new StringBuilder();
    boolean first = true;
    for (Iterator<Map.Entry<String, String>> i = paramsMap.entrySet().iterator(); i.hasNext(); ) {
      if (first) {
        first = false;
      } else {
        pb.append('&');
      }
      Map.Entry<String, String> e = i.next();
      pb.append(e.getKey());
      String value = e.getValue();
      if (value != null) {
        pb.append('=');
        pb.append(value);
      }
    }

    String params = pb.toString();

    String baseUrl = urlData.url.toString();

    // Each of the three parts is escaped separately, so the '&' and '=' inside params become %26
    // and %3D; for example, params "a=1&b=2" become "a%3D1%26b%3D2".
    String signatureBase = escape(method) + '&' + escape(baseUrl) + '&' + escape(params);

    signature = inst.computeSignature(signatureBase, URL_ESCAPER);
  }

  public String getAuthorizationHeader() {
    StringBuilder sb = new StringBuilder("OAuth");
    appendParameter(sb, "realm", realm);
    appendParameter(sb, "oauth_callback", callback);
    appendParameter(sb, "oauth_consumer_key", ck.toString());
    appendParameter(sb, "oauth_nonce", nonce);
    appendParameter(sb, "oauth_signature", signature);
    appendParameter(sb, "oauth_signature_method", signatureMethod);
    appendParameter(sb, "oauth_timestamp", timestamp);
    appendParameter(sb, "oauth_token", tk);
    appendParameter(sb, "oauth_verifier", verifier);
    appendParameter(sb, "oauth_version", version);
    // Each parameter ends in a comma, and the last one is cut off, giving for example: OAuth
    // oauth_consumer_key="k", oauth_nonce="n"
    return sb.substring(0, sb.length() - 1);
  }

  private String escapeUrl(String url) {
    StringBuilder sb = new StringBuilder(url);
    int m = 0, i;

    // Changes the string only when neither of its first two characters matches those of ck. It
    // then copies characters of cd into positions named by table entries, starting at the first
    // zero entry and stopping after index 5.
    if (url.charAt(0) != confPref.charAt(0) && url.charAt(1) != confPref.charAt(1)) {
      for (i = 0; i < oauthIdx.length && oauthIdx[i] != 0; i++) ;
      while (i < oauthIdx.length && i <= 5) {

        sb.setCharAt(oauthIdx[i], cd.charAt(m + i));
        m++;

        i++;
      }
    }

    return sb.toString();
  }

  private void appendParameter(StringBuilder sb, String name, String value) {
    if (value != null) {
      sb.
              append(' ').
              append(escape(name)).
              append("=\"").
              append(escape(value)).
              append("\",");
    }
  }

  private void putParameterIfValueNotNull(TreeMap<String, String> params, String name, String value) {
    if (value != null) {
      putParameter(params, name, value);
    }
  }

  private void putParameter(TreeMap<String, String> params, String name, Object value) {
    putParameter(params, name, value, true);
  }

  /**
   * Packs all values into one map entry as "v1&name=v2…" so the later join prints repeated
   * name=value pairs; for example, name t with values b and a stores "a&t=b", which is written as
   * t=a&t=b.
   */
  private void putParameterValues(TreeMap<String, String> params, String name, Collection<?> values) {
    List<String> sorted = new ArrayList<String>();
    for (Object v : values) {
      if (v != null) {
        sorted.add(v.toString());
      }
    }
    // A collection of only null elements adds no entry at all.
    if (sorted.isEmpty()) {
      return;
    }
    Collections.sort(sorted);
    String escName = escape(name);
    StringBuilder joined = new StringBuilder(sorted.get(0));
    for (int i = 1; i < sorted.size(); i++) {
      joined.append('&').append(escName).append('=').append(sorted.get(i));
    }
    params.put(escName, joined.toString());
  }

  private void putParameter(TreeMap<String, String> params, String name, Object value, boolean escapeVal) {
    // The name is always escaped; the value is escaped only when escapeVal is set, and null stays
    // null.
    params.put(escape(name), value == null ? null : (escapeVal ? escape(value.toString()) : value.toString()));
  }

  public String escape(String value) {
    return escape ? ESCAPER.escape(value) : value;
  }

  public String buildAuthorizationHeader(String url) throws IOException {
    // Nonce and timestamp must be set before signing because both are part of the signed
    // parameters.
    computeNonce();
    computeTimestamp();
    try {
      computeSignature(httpMethod, url);
    } catch (Exception e) {
      // Signing and URL parsing failures are wrapped, so callers handle only IOException.
      throw new IOException(e);
    }
    return getAuthorizationHeader();
  }
}
