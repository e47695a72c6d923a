/*
 * Enables the web server in settings, lets the app's onCreate schedule it as a job, then runs the
 * job's work directly and talks to the server over HTTP. The screen properties are a ValueTree
 * with empty counter, go, stop and price nodes. It is handed to the remote event properties store
 * before the work runs. Requests then change those nodes, and values reads three of them back as
 * one string. The static stopWork stops the server in finally.
 */
package com.evbetia.player.app.services.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.host.StandInServer;
import com.evbetia.player.model.script.ValueNode;
import com.evbetia.player.model.script.ValueTree;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EvbetiaWebServerServiceTest {

    /**
     * Started with the app when enabled; the counter with its go/stop flags and the values of a posted event reach
     * the screen's properties.
     */
    @Test
    public void startsWithTheAppAndItsCounterAndEventValuesReachTheScreenProperties() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port = StandInServer.freePort();
        app.getSharedPreferences(AndroidAppContext.getSharedPreferencesName(app), Context.MODE_PRIVATE).edit()
                .putBoolean("webServerDefaultEnabled", true).putString("webServerDefaultPort", String.valueOf(port))
                .putString("webServerDefaultCounter", "2").commit();
        // Runs the app's start-up again, now with these settings stored.
        app.onCreate();
        List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        // The first pending job is the web server's.
        assertEquals(EvbetiaWebServerService.class.getName(), jobs.get(0).getService().getClassName());
        ValueTree props = new ValueTree();
        // Empty nodes for the properties the requests below fill.
        for (String name : new String[] {"counter", "go", "stop", "price"}) props.setChild(name, new ValueNode(""));
        AppContext.getInstance().getRemoteEventPropertiesStore().setScreenProperties(props);
        // the job's work (Robolectric's scheduler keeps no work item: the port comes from the setting)
        Robolectric.buildService(EvbetiaWebServerService.class).create().get().onHandleWork(new Intent());
        try {
            // A GET to /add sets counter to 1 and go to true and leaves stop empty.
            request(port, "GET", "/add", null);
            assertEquals("1|true|", values(props));
            // A POST to /add with an empty body moves counter to 2, empties go and sets stop to
            // true.
            request(port, "POST", "/add", "");
            assertEquals("2||true", values(props));
            // The event's eventData pairs are written into the properties by name, so price
            // becomes 9.99.
            JsonObject answer = request(port, "POST", "/event", "{\"eventName\":\"touch1\",\"eventData\":[{\"name\":\"price\",\"value\":\"9.99\"}]}");
            assertTrue(answer.has("result"));
            assertEquals("9.99", props.getChild("price").getStringValue());
            // getProps lists the screen's parameters, including counter.
            assertTrue(request(port, "GET", "/getProps", null).getAsJsonObject("result").get("params").toString().contains("\"counter\""));
        } finally {
            EvbetiaWebServerService.stopWork();
        }
    }

    /**
     * Joins counter, go and stop with |, so 1|true| means stop is empty.
     */
    private static String values(ValueTree props) {
        return props.getChild("counter").getStringValue() + "|" + props.getChild("go").getStringValue() + "|" + props.getChild("stop").getStringValue();
    }

    /**
     * Sends method to path and writes body only when it is not null, so an empty POST body still
     * opens the output. It parses the answer as a JSON object; an error status throws from
     * getInputStream.
     */
    private static JsonObject request(int port, String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
