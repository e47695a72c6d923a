package com.evbetia.player.app.event.remote;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.event.remote.dto.RemoteEventDataDto;
import com.evbetia.player.app.event.remote.dto.RemoteEventDto;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.Strings;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Fetches the remote event behind one scanned input with a GET of the content server's
 * PlayerBackend/remoteEvents/get/<input>: a reader types only key labels (upper-case letters, no
 * ':'), so the input can't be a URL itself. A 200 answer is read as a RemoteEventDto; when it
 * reports success, its event_data goes to the screen properties first and then its event is
 * triggered, so the triggered item already sees the data.
 */
public class RemoteEventsProvider extends Loggable implements Runnable {

    private static final int CONNECTION_TIMEOUT = 3000;
    private static final int READ_TIMEOUT = 10000;

    private final String input;

    public RemoteEventsProvider(String input) {
        this.input = input;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        InputStream is = null;
        String url = input;
        try {
            url = AppContext.getInstance().getServerUrl("PlayerBackend/remoteEvents/get/") + URLEncoder.encode(input, "UTF-8");
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);

            int response = connection.getResponseCode();
            if (response != HttpURLConnection.HTTP_OK) {
                logWarning("RemoteEventsProvider - response code " + response + " for " + url);
                return;
            }
            is = connection.getInputStream();
            RemoteEventDto remoteEvent = Strings.GSON.fromJson(IOUtils.toString(is, "UTF-8"), RemoteEventDto.class);

            if (remoteEvent == null || !Boolean.TRUE.equals(remoteEvent.getSuccess()) || remoteEvent.getData() == null) {
                logWarning("RemoteEventsProvider - no event for " + url + ", error: " + (remoteEvent != null ? remoteEvent.getError() : null));
                return;
            }
            RemoteEventDataDto data = remoteEvent.getData();
            logInfo("RemoteEventsProvider - event " + data.getEvent() + " for barcode " + data.getBarcode());

            if (data.getEventData() != null && !data.getEventData().isEmpty()) {
                AppContext.getInstance().getRemoteEventPropertiesStore().onRemoteEventReceived(data.getEventData());
            }
            if (!StringUtils.isEmpty(data.getEvent())) {
                EventsHandler.getInstance().onEvent(Collections.singletonList(data.getEvent()));
            }
        } catch (Exception e) {
            logError("RemoteEventsProvider - cannot get the remote event from " + url, e);
        } finally {
            IOUtils.closeQuietly(is);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
