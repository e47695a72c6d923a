/*
 * Contract for stamping requests with a signed timestamp and random-value triple, as query string,
 * header map or connection properties, optionally tagged with a creative id.
 */
package com.evbetia.player.app.service.user;

import java.net.HttpURLConnection;
import java.util.Map;

public interface IAccessService {
  Map<String, String> getFetchHeaders(Map<String, String> headers);
  Map<String, String> getFetchHeaders(String croeative, Map<String, String> headers);

  String getFetchParams();

  String getFetchParams(String creativeId);

  void setFetchHeaders(HttpURLConnection connection);
  void setFetchHeaders(String creativeId, HttpURLConnection connection);
}
