/*
 * Logs a user in against the app server over HTTPS and keeps the resulting user and session data
 * in memory. The session data is also persisted, encoded, under KEY_LOGIN_DATA in the player
 * store. The constructor restores that entry, and the session counts only while it is unexpired
 * and bound to the current server URL. Successful logins notify loginListeners, then
 * loggedinListeners; logout clears memory and store and notifies loggedoutListeners.
 * getSessionParams only works after a successful login or restore and adds signed session values
 * to a caller's request parameters.
 */
package com.evbetia.player.app.service.user;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.service.AbstractHttpService;
import com.evbetia.player.app.service.ServiceChangeDispatcher;
import com.evbetia.player.app.service.ServiceResultDispatcher;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.TimeProvider;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.login.LoginException;

import org.apache.commons.codec.binary.Hex;

public class UserService extends AbstractHttpService {

  public static final String USER_URI = "Server/user";
  public static final String LOGIN_URI = "Server/user/sslLogin";
  static final String KEY_LOGIN_DATA = "login.data";

  /**
   * Prefix of the HMAC key in generateClientToken, joined with getClientKey().
   */
  protected static final String CLIENT_KEY = "CLIENT_KEY_PLACEHOLDER";
  static Gson gson = new Gson();

  static class LoginResult extends AbstractHttpService.ResultEntity {
    @Expose
    User user;
  }

  /**
   * Persisted session: cookie token, user, server URL the login was made against, and expiry time
   * in milliseconds.
   */
  static class LoginData {
    @Expose
    private String sessionToken;
    @Expose
    private User user;
    @Expose
    private String server;
    @Expose
    private Long expires;

    /**
     * expires is unboxed here, so a missing value throws NullPointerException; during restore that
     * lands in the constructor's catch and clears the stored entry.
     */
    private boolean isExpired() {
      return TimeProvider.currentTimeMillis() > expires;
    }

    protected User getUser() {
      return user;
    }

    public void validate() throws LoginException {
      if (user == null) {
        throw new LoginException("Login error: no user");
      }
      if (isExpired()) {
        throw new LoginException("Login expired, please login again");
      }
    }
  }

  /**
   * user is only set together with loginData, so a non-null user implies non-null loginData.
   * loginData can be non-null while user is null, after a restore for another server or an expired
   * session.
   */
  User user;
  LoginData loginData;
  ServiceResultDispatcher<User> loginListeners;
  ServiceChangeDispatcher loggedoutListeners;
  ServiceChangeDispatcher loggedinListeners;

  public UserService(IAppContext context) {
    super(context);
    loginListeners = new ServiceResultDispatcher<>(context);
    loggedoutListeners = new ServiceChangeDispatcher(context);
    loggedinListeners = new ServiceChangeDispatcher(context);

    String loginDataBase64 = context.getPlayerStore().getString(KEY_LOGIN_DATA);
    if (loginDataBase64 != null) {
      try {
        // the stored login data key is derived from the environment seed
        StringBuilder pb = new StringBuilder();
        // Each seed value is XORed with a salt that grows by 0, 1, 2, 3 and so on. The salts run
        // 17, 17, 18, 20, 23, so a first seed value of 1 gives the character 16. This loop must
        // match the one in login or the stored data cannot be decoded.
        int salt = 17;
        int step = 0;
        for (int k : context.getEnvSeed()) {
          int r = salt ^ Integer.valueOf(k);
          pb.append((char) r);
          salt += step;
          step++;
        }
        String loginDataJson = Strings.cdecode(pb.toString(), loginDataBase64).toString();
        loginData = gson.fromJson(new StringReader(loginDataJson), LoginData.class);
        String serverUrl = context.getAppServerUrl("");
        // loginData is kept even when rejected here, so validateServer can bring the user back if
        // the server URL later matches.
        if (!loginData.isExpired() && serverUrl.equals(loginData.server)) {
          user = loginData.user;
        } else {
          user = null;
        }
      } catch (Exception e) {
        // Any failure (bad encoding, wrong key, malformed JSON, missing expiry) wipes the stored
        // entry so later startups do not retry it.
        logError("error restoring login data " + e);
        context.getPlayerStore().putString(KEY_LOGIN_DATA, null);
        loginData = null;
        user = null;
      }
    }
  }

  /**
   * Rechecks the session after the server URL may have changed. A user bound to another server is
   * dropped in memory only, with a logged-out event, while the stored data stays. Kept loginData
   * is revived when its server matches again.
   */
  public void validateServer() {
    String serverUrl = appContext.getAppServerUrl("");
    if (user != null) {
      if (!serverUrl.equals(loginData.server)) {
        user = null;
        loggedoutListeners.dispatch();
      }
    } else if (loginData != null) {
      if (serverUrl.equals(loginData.server)) {
        user = loginData.user;
      }
    }
  }

  public User getUser() {
    return user;
  }

  public ServiceResultDispatcher<User> getLoginListeners() {
    return loginListeners;
  }

  public ServiceChangeDispatcher getLoggedOutListeners() {
    return loggedoutListeners;
  }
  public ServiceChangeDispatcher getLoggedInListeners() {
    return loggedinListeners;
  }

  public boolean isLoggedIn() {
    return user != null;
  }

  /**
   * Clears memory and store before dispatching, so listeners already see isLoggedIn() as false.
   */
  public void logout() {
    user = null;
    loginData = null;
    appContext.getPlayerStore().putString(KEY_LOGIN_DATA, null);
    loggedoutListeners.dispatch();
  }

  public void login(String userName, String password) {

    Map<String, String> params = new HashMap<>(2);
    params.put("username", userName);
    // Only the SHA-256 of the password is sent.
    params.put("password", Strings.sha256(password));

    httpsPost(appContext.getAppServerUrl(LOGIN_URI), params, new IResultHandler() {
      @Override
      public void onResult(AsyncRequestToken token, String resp, HttpURLConnection connection) {
        try {
          LoginResult res = gson.fromJson(new StringReader(resp), LoginResult.class);
          if (res.isSuccessfull()) {
            // The last Set-Cookie value starting with _nvs. is used. A response with no Set-Cookie
            // header gives a null list, whose exception is reported by the catch below as bad
            // login data.
            List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
            String loginCookie = null;
            for (String cookie: cookies) {
              if (cookie.startsWith("_nvs.")) {
                loginCookie = cookie;
              }
            }
            if (loginCookie == null) {
              throw new LoginException("login cookie is missing");
            }
            // State changes only after the cookie is found, so a failed login leaves earlier login
            // data untouched.
            user = res.user;
            loginData = new LoginData();
            loginData.user = user;
            loginData.sessionToken = Strings.base64(extractNvsToken(loginCookie).getBytes());
            // Six days is 518,400,000 ms from now.
            loginData.expires = TimeProvider.currentTimeMillis() + TimeUnit.DAYS.toMillis(6);
            loginData.server = appContext.getAppServerUrl("");
            StringBuilder pb = new StringBuilder();
            int salt = 17;
            int step = 0;
            for (int k : appContext.getEnvSeed()) {
              int r = salt ^ Integer.valueOf(k);
              pb.append((char) r);
              salt += step;
              step++;
            }
            StringBuilder loginDataJson = new StringBuilder();
            gson.toJson(loginData, loginDataJson);
            String loginDataBase64 = Strings.cencode(pb.toString(), loginDataJson.toString()).toString();
            appContext.getPlayerStore().putString(KEY_LOGIN_DATA, loginDataBase64);
            // loginListeners receive the user before the logged-in change event fires.
            loginListeners.dispatchResult(token, user);
            loggedinListeners.dispatch();
          } else {
            onError(token, new LoginException("Login failed: " + resp), res.getMessage("Login failed "));
          }
        } catch (Exception e) {
          // Exceptions here include the missing-cookie LoginException, which is reported with this
          // generic message.
          onError(token, new Exception("Internal error: bad login data", e), "Internal error: bad login data");
        }
      }

      @Override
      public void onError(AsyncRequestToken token, Exception e, String message) {
        // Clears the in-memory user but leaves loginData and the stored entry as they were.
        user = null;
        loginListeners.dispatchError(token, e, message);
      }
    });
  }

  /**
   * For the cookie _nvs.a="tok"; Path=/ the first = is at 6, so x is 8 (past = and the opening
   * quote). The next quote is at 11, which returns tok.
   */
  private String extractNvsToken(String loginCookie) {
    int x = loginCookie.indexOf('=') + 2;
    int y = loginCookie.indexOf('"', x);
    return loginCookie.substring(x, y);
  }

  /**
   * Adds both values to the caller's map. It throws LoginException when there is no user or the
   * session has expired, and then leaves the map unchanged.
   */
  public void getSessionParams(Map<String, String> params) throws LoginException {
    if (loginData == null || user == null) throw new LoginException("not logged in");
    loginData.validate();
    params.put("_nc_token", generateClientToken());
    params.put("_nvusc", loginData.sessionToken);
  }


  /**
   * Builds u=<loginName>&ts=<hex ms>&tk=<hex digest> and Base64-encodes it. The digest is HMAC-MD5
   * over login name and timestamp joined with no separator, giving 32 hex characters. Crypto
   * failures are wrapped in RuntimeException.
   */
  private String generateClientToken() throws LoginException {
    String u = loginData.getUser().loginName;
    String ts = Long.toHexString(TimeProvider.currentTimeMillis());
    String t = "u=" + u + "&" +
      "ts=" + ts;
    String s = u + ts;
    String tk = "";
    try {
      Mac mac = Mac.getInstance("HmacMD5");
      SecretKeySpec secret = new SecretKeySpec((CLIENT_KEY + getClientKey()).getBytes(), "HmacMD5");
      mac.init(secret);
      byte[] digest = mac.doFinal(s.getBytes(Strings.UTF8));
      tk = new String(Hex.encodeHex(digest));
      t += "&tk=" + tk;
    } catch (Exception e) {
      throw new RuntimeException("error encoding", e);
    }
    return Strings.base64(t.getBytes(Strings.UTF8));
  }

}
