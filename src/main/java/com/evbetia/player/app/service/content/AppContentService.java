/*
 * Fetches the screen list from the app server and publishes it to subscribers. listScreens adds
 * session params from UserService and issues an HTTPS GET. Its handler parses the JSON reply with
 * Gson, checks success, sorts the screens by name, stores them and dispatches them through
 * screenListListeners, which calls listeners on the UI thread. Every failure path ends in
 * dispatchError on the same dispatcher.
 */
package com.evbetia.player.app.service.content;

import com.google.gson.Gson;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.service.AbstractHttpService;
import com.evbetia.player.app.service.ServiceResultDispatcher;
import com.evbetia.player.app.service.user.UserService;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class AppContentService extends AbstractHttpService {
  public static final String SERVER_URI = "Server/screen/";
  /**
   * Resolves to "Server/screen/screens", made absolute by appContext.getAppServerUrl.
   */
  public static final String LIST_SCREENS_URI = SERVER_URI + "screens";

  ServiceResultDispatcher<List<ScreenEntity>> screenListListeners;
  UserService userService;

  List<ScreenEntity> screens = new ArrayList<>();

  public AppContentService(IAppContext appContext) {
    super(appContext);
    screenListListeners = new ServiceResultDispatcher<>(appContext);
    userService = appContext.getUserService();
  }

  /**
   * Returns immediately; the outcome is delivered only through getScreenListListeners, so
   * listeners should be registered before calling.
   */
  public AsyncRequestToken listScreens() throws Exception {
    HashMap<String, String> params = new HashMap<>(2);
    userService.getSessionParams(params);

    return httpsGet(appContext.getAppServerUrl(LIST_SCREENS_URI), params, new IResultHandler() {

      @Override
      public void onResult(AsyncRequestToken request, String result, HttpURLConnection connection) {
        try {
          Gson gson = new Gson();
          // A plain Gson instance ignores @Expose, so all fields of ScreenResult are read from the
          // JSON.
          ScreenResult screenResult = gson.fromJson(new StringReader(result), ScreenResult.class);

          if (!screenResult.isSuccessfull()) {
            onError(request, new Exception(result), screenResult.getMessage("Screen list has failed"));
            return;
          }

          // The field is replaced before the null check, so a successful reply without a list
          // leaves screens null.
          screens = screenResult.screenList;
          if (screens == null) {
            onError(request, new Exception(result), screenResult.getMessage("Screen data error"));
            return;
          }

          // A screen with a null name makes compareTo throw; that lands in the catch below and is
          // reported as a data error.
          Collections.sort(screens, new Comparator<ScreenEntity>() {
            @Override
            public int compare(ScreenEntity o1, ScreenEntity o2) {
              return o1.name.compareTo(o2.name);
            }
          });

          screenListListeners.dispatchResult(request, screens);
        } catch (Exception e) {
          // Also catches JSON parse failures and an empty body, where fromJson yields null and the
          // success check throws.
          onError(request, e, "Login data error");
        }
      }

      @Override
      public void onError(AsyncRequestToken request, Exception e, String message) {
        screenListListeners.dispatchError(request, e, message);
      }
    });
  }

  public ServiceResultDispatcher<List<ScreenEntity>> getScreenListListeners() {
    return screenListListeners;
  }

  static class ScreenResult extends ResultEntity {
    public List<ScreenEntity> screenList;
  }
}
