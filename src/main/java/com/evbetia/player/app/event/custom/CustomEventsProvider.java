package com.evbetia.player.app.event.custom;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.webserver.request.EventDataListRequest;
import com.evbetia.player.app.webserver.request.EventDataRequestModel;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.Strings;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Takes events that another program on the device transmits as files. Each run handles the files
 * "*.json" in <storage>/events/custom, oldest first, in the body format of the web server's
 * POST /event ({"eventData":[{"name":"value"}],"eventName":"event"}): the data goes to the screen
 * properties, then the event is triggered, and the file is deleted. A transmitter writes a file
 * under another name and renames it to .json when it is complete. A file that cannot be read is
 * deleted too, so it is not retried every run.
 */
public class CustomEventsProvider extends Loggable implements Runnable {

    static final String EVENTS_DIRECTORY = "events/custom";
    static final String EVENT_FILE_EXTENSION = ".json";

    @Override
    public void run() {
        try {
            File[] files = new File(AppContext.getInstance().getStorageDirectory(), EVENTS_DIRECTORY).listFiles();
            if (files == null || files.length == 0) {
                return;
            }
            Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(EVENT_FILE_EXTENSION)) {
                    try {
                        onEventData(Strings.GSON.fromJson(FileUtils.readFileToString(file, "UTF-8"), EventDataListRequest.class));
                    } catch (Exception e) {
                        logError("CustomEventsProvider - cannot read the event file " + file, e);
                    }
                    FileUtils.deleteQuietly(file);
                }
            }
        } catch (Exception e) {
            logError("CustomEventsProvider - cannot take the custom events", e);
        }
    }

    private void onEventData(EventDataListRequest request) {
        if (request == null) {
            return;
        }
        if (request.getEventData() != null && !request.getEventData().isEmpty()) {
            Map<String, String> params = new HashMap<>();
            for (EventDataRequestModel data : request.getEventData()) {
                params.put(data.getName(), data.getValue());
            }
            AppContext.getInstance().getRemoteEventPropertiesStore().onRemoteEventReceived(params);
        }
        if (!StringUtils.isEmpty(request.getEventName())) {
            logInfo("CustomEventsProvider - event " + request.getEventName());
            EventsHandler.getInstance().onEvent(Collections.singletonList(request.getEventName()));
        }
    }
}
