/*
 * Runs the management console HTTP server as though in its own process and checks its answers. The
 * process name is set to the console's, and the app context is set up again from the app. A
 * PlayerApiService binder is then wrapped to look remote and registered for bindService, so the
 * console reaches the player only through transact. Requests go out with basic authentication
 * through get. The finally block stops the console and restores the main process name for later
 * tests.
 */
package com.evbetia.player.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.host.StandInServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ManageConsoleServiceTest {

    /** The console runs in its own process: the player's info comes through PlayerApiService's binder, marshalled. */
    @Test
    public void consoleAnswersThePlayerInfoThroughThePlayerApiBinder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port = StandInServer.freePort();
        // Switches the console on at a free port, with the same user and password that get sends.
        app.getSharedPreferences(AndroidAppContext.getSharedPreferencesName(app), Context.MODE_PRIVATE).edit()
                .putBoolean("manageConsoleEnable", true).putString("manageConsolePort", String.valueOf(port))
                .putString("manageConsoleUser", "admin").putString("manageConsolePassword", "secret").commit();
        // Read while still under the main process name, to compare with the answer that comes
        // through the binder.
        String playerId = AppContext.getInstance().getPlayerInfo().getPlayerId();
        // Gives the app the console's process name before initFromApp runs again.
        ShadowApplication.setProcessName(app.getPackageName() + ":ManageConsole");
        AndroidAppContext.initFromApp(app);

        // The binder PlayerApiService hands back when bound.
        IBinder binder = Robolectric.buildService(PlayerApiService.class).create().get().onBind(new Intent());
        // seen from another process: no local interface, so the calls go through transact
        IBinder remote = (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[] {IBinder.class},
                (proxy, method, args) -> method.getName().equals("queryLocalInterface") ? null : method.invoke(binder, args));
        // A bindService call for PlayerApiService now yields the proxy.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerApiService.class), remote);
        // onServiceConnected runs during bindService itself, so the console gets the binder
        // without idling the looper.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);

        ServiceController<ManageConsoleService> console = Robolectric.buildService(ManageConsoleService.class).create();
        try {
            // getPlayerInfo answers with the same player id that was read before the process name
            // changed.
            assertEquals(playerId, get(port, "/service/x?method=getPlayerInfo").get("playerId").getAsString());
            // An unknown method name comes back as a detail message naming it.
            assertEquals("command 'nope'not found", get(port, "/service/x?method=nope").get("detail").getAsString());
            // each call's binding is released
            assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
            // without the console's user name and password nothing is answered
            HttpURLConnection anonymous = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/service/x?method=getPlayerInfo").openConnection();
            // Without the Authorization header the answer is 401.
            assertEquals(401, anonymous.getResponseCode());
        } finally {
            // The stop command shuts the console's server down. The process name is reset even
            // when an assertion fails.
            console.get().onStartCommand(new Intent("MANAGE_CONSOLE_STOP"), 0, 1);
            ShadowApplication.setProcessName(app.getPackageName());
        }
    }

    /**
     * Sends a GET with basic authentication for admin:secret, matching the settings, and parses
     * the body as a JSON object. getInputStream throws on an error status, so only successful
     * answers reach the parser.
     */
    private static JsonObject get(int port, String path) throws Exception {
        URLConnection connection = new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
