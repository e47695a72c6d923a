/*
 * Handles the server's requests. /add, /minus and /resetCounter change a counter kept as a string
 * in the app cache. Each then sends go, stop and count values, with names taken from shared-store
 * settings, to the remote event properties store. /event forwards event names from GET query
 * values or a POST JSON body to EventsHandler. GET /getProps answers with the property names of
 * the first screen region that has any. Every path returns a WebServerAnswerModel: OK with a
 * result object, or BAD_REQUEST with an error object.
 */
package com.evbetia.player.app.webserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.app.webserver.request.EventDataListRequest;
import com.evbetia.player.app.webserver.request.EventDataRequestModel;
import com.evbetia.player.model.propstore.RemoteEventPropertiesStore;
import com.evbetia.player.model.script.ValueNode;
import com.evbetia.player.model.script.ValueTree;
import com.evbetia.player.model.update.JsonPostConnectionHandler;
import com.evbetia.player.util.Strings;
import fi.iki.elonen.NanoHTTPD;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class EvbetiaHTTPDManager implements IEvbetiaHTTPDManager {

    private static final String TAG = "EvbetiaHTTPDManager";

    /**
     * Cache key under which the counter's decimal string is stored.
     */
    private static final String WEB_SER_SERVER_COUNTER_CACHE_KEY = "WEB_SER_SERVER_COUNTER_CACHE_KEY";

    private final IAppContext appContext;
    private final Gson gson;

    public EvbetiaHTTPDManager(IAppContext appContext) {
        this.appContext = appContext;
        this.gson = Strings.GSON;
    }

    @Override
    public WebServerAnswerModel setGetMethodParams(Map<String, List<String>> parameters, HTTPDUriType uriType) {
        AppContext.logger().info(TAG, "GET uriType: " + uriType);
        AppContext.logger().info(TAG, "GET parameters: " + parameters);

        if (uriType != null) {
            switch (uriType) {
                case ADD:
                    addCurrentCounter();
                    return sendRemoteEventIfPossible(calculateSimpleCounter());
                case MINUS:
                    minusCurrentCounter();
                    return sendRemoteEventIfPossible(calculateSimpleCounter());
                case RESET_COUNTER:
                    resetCounter();
                    return sendRemoteEventIfPossible(calculateSimpleCounter());
                case EVENT:
                    return sendEventIfPossible(parameters);
                case GET_PROPS:
                    return getProps();
                default:
                    AppContext.logger().error(TAG, "incorrect GET uriType");
                    break;
            }
        } else {
            AppContext.logger().error(TAG, "incorrect GET uriType");
        }

        return getErrorModel();
    }

    @Override
    public WebServerAnswerModel setPostBody(String body, HTTPDUriType uriType) {
        AppContext.logger().info(TAG, "POST uriType: " + uriType);
        AppContext.logger().info(TAG, "POST body: " + body);

        if (uriType != null) {
            switch (uriType) {
                case ADD:
                    addCurrentCounter();
                    return sendRemoteEventIfPossible(calculateSimpleCounter());
                case MINUS:
                    minusCurrentCounter();
                    return sendRemoteEventIfPossible(calculateSimpleCounter());
                case RESET_COUNTER:
                    resetCounter();
                    return sendRemoteEventIfPossible(calculateSimpleCounter());
                case EVENT:
                    return sendEventDataIfPossible(body);
                default:
                    AppContext.logger().error(TAG, "incorrect POST uriType");
                    break;
            }
        } else {
            AppContext.logger().error(TAG, "incorrect POST uriType");
        }

        return getErrorModel();
    }

    @Override
    public void resetCounter() {
        resetCurrentCounter();
    }

    /**
     * Builds the map sent to the properties store. The go and stop flags are chosen against the
     * configured maximum: with a maximum of 5 and a count of 5, go is "", stop is "true" and the
     * counter is "5". With a count of 3, go is "true" and stop is "". The map always has at least
     * one entry, so the counter paths always reach onRemoteEventReceived.
     */
    private Map<String, String> calculateSimpleCounter() {
        Map<String, String> params = new HashMap<>();
        SharedStore sharedStore = appContext.getSharedStore();
        int maxCounter = sharedStore.getPrefWebServerCounter();
        String counterGo = sharedStore.getPrefWebServerCounterGoParam();
        String counterStop = sharedStore.getPrefWebServerCounterStopParam();
        String counterName = sharedStore.getPrefWebServerCounterParam();
        int currentCounter = getCurrentCounterFromCache();
        if (currentCounter >= maxCounter) {
            params.put(counterGo, "");
            params.put(counterStop, "true");
        } else {
            params.put(counterGo, "true");
            params.put(counterStop, "");
        }
        params.put(counterName, String.valueOf(currentCounter));
        return params;
    }

    private synchronized void resetCurrentCounter() {
        appContext.getCacheManager().store(WEB_SER_SERVER_COUNTER_CACHE_KEY, String.valueOf(0));
    }

    /**
     * Read, change and store happen inside one synchronized call, so concurrent /add requests on
     * this instance each count once.
     */
    private synchronized void addCurrentCounter() {
        int counter = getCurrentCounterFromCache();
        ++counter;
        appContext.getCacheManager().store(WEB_SER_SERVER_COUNTER_CACHE_KEY, String.valueOf(counter));
    }

    /**
     * There is no lower bound: from 0 the stored value becomes -1.
     */
    private synchronized void minusCurrentCounter() {
        int counter = getCurrentCounterFromCache();
        --counter;
        appContext.getCacheManager().store(WEB_SER_SERVER_COUNTER_CACHE_KEY, String.valueOf(counter));
    }

    /**
     * An absent or empty cached value counts as 0.
     */
    private int getCurrentCounterFromCache() {
        String stringCounter = appContext.getCacheManager().getCachedString(WEB_SER_SERVER_COUNTER_CACHE_KEY);
        int integerCounter = 0;
        if (!StringUtils.isEmpty(stringCounter)) {
            integerCounter = Integer.parseInt(stringCounter);
        }
        return integerCounter;
    }

    private WebServerAnswerModel sendRemoteEventIfPossible(Map<String, String> params) {
        if (params != null && !params.isEmpty()) {
            appContext.getRemoteEventPropertiesStore().onRemoteEventReceived(params);
            return getResultModel();
        }
        return getErrorModel();
    }

    /**
     * Query parameter names are ignored and every value of every parameter becomes an event name,
     * e.g. a=x&b=y&b=z yields x, y and z.
     */
    private WebServerAnswerModel sendEventIfPossible(Map<String, List<String>> parameters) {
        if (parameters != null && !parameters.isEmpty()) {
            List<String> events = new ArrayList<>();
            for (List<String> values : parameters.values()) {
                events.addAll(values);
            }
            EventsHandler.getInstance().onEvent(events);
            return getResultModel();
        }
        return getErrorModel();
    }

    private WebServerAnswerModel sendEventIfPossible(List<String> events) {
        if (events != null && !events.isEmpty()) {
            EventsHandler.getInstance().onEvent(events);
            return getResultModel();
        }
        return getErrorModel();
    }

    /**
     * The body is parsed into EventDataListRequest. Its name/value pairs go to the properties
     * store, where a repeated name keeps the last value. Then eventName is sent as a single event.
     * The properties step's result is ignored, so the answer depends only on the event step.
     * Malformed JSON or a null parse result gives the error model.
     */
    private WebServerAnswerModel sendEventDataIfPossible(String body) {
        if (!StringUtils.isEmpty(body)) {
            EventDataListRequest requestModel;
            try {
                requestModel = gson.fromJson(body, EventDataListRequest.class);
            } catch (JsonParseException e) {
                return getErrorModel();
            }
            if (requestModel == null) {
                return getErrorModel();
            }
            List<EventDataRequestModel> requestDataModels = requestModel.getEventData();
            if (requestDataModels != null) {
                Map<String, String> params = new HashMap<>();
                EventDataRequestModel requestDataModel;
                for (int i = 0; i < requestDataModels.size(); i++) {
                    requestDataModel = requestDataModels.get(i);
                    params.put(requestDataModel.getName(), requestDataModel.getValue());
                }
                sendRemoteEventIfPossible(params);
            }
            String eventName = requestModel.getEventName();
            return sendEventIfPossible(Collections.singletonList(eventName));
        }
        return getErrorModel();
    }

    /**
     * Only the first region with a non-empty child map is used. Its child keys go under "params",
     * alongside two shared-store values. No properties, or only empty regions, gives the error
     * model.
     */
    private WebServerAnswerModel getProps() {
        RemoteEventPropertiesStore propertiesStore = appContext.getRemoteEventPropertiesStore();
        SharedStore sharedStore = appContext.getSharedStore();
        List<ValueTree> screenProperties = propertiesStore.getScreenProperties();
        if (screenProperties != null && !screenProperties.isEmpty()) {
            // the first region with properties is answered
            for (ValueTree region : screenProperties) {
                Map<String, ValueNode> children = region.getChildren();
                if (children != null && !children.isEmpty()) {
                    Set<String> keys = children.keySet();
                    List<String> tags = new ArrayList<>(keys);
                    JsonObject answer = JsonPostConnectionHandler.createJsonWithArray("params",
                            JsonPostConnectionHandler.createJsonArrayFromList(tags));
                    answer.addProperty("contentParamsName", sharedStore.getContentParamsName());
                    answer.addProperty("contentParamsKey", sharedStore.getContentParamsKey());
                    return getResultModel(answer);
                }
            }
        }
        return getErrorModel();
    }

    /**
     * OK answer whose result holds only a message with the status description.
     */
    private WebServerAnswerModel getResultModel() {
        return new WebServerAnswerModel(NanoHTTPD.Response.Status.OK).convertResult();
    }

    private WebServerAnswerModel getResultModel(JsonObject jsonObject) {
        return new WebServerAnswerModel(NanoHTTPD.Response.Status.OK).convertResult(jsonObject);
    }

    /**
     * BAD_REQUEST answer whose error holds the status description as its message.
     */
    private WebServerAnswerModel getErrorModel() {
        return new WebServerAnswerModel(NanoHTTPD.Response.Status.BAD_REQUEST).convertError();
    }

}
