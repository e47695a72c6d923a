/*
 * Sends a touch widget's event to another player as a JSON POST body. initConnection sets the
 * connection parameters, then writes the JSON built by TouchSendEventModel.getDataLikeJson.
 * onResponse only logs the connection.
 */
package com.evbetia.player.model.widget.touch;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.update.IHttpConnHandler;
import com.evbetia.player.model.update.JsonPostConnectionHandler;
import com.evbetia.player.model.widget.touch.data.TouchSendEventModel;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class TouchSendEventIHttpConnectionHandler implements IHttpConnHandler {

    private static final String TAG = "TouchSendEventIHttpConnectionHandler";
    private final TouchSendEventModel sendEventModel;

    public TouchSendEventIHttpConnectionHandler(TouchSendEventModel sendEventModel) {
        this.sendEventModel = sendEventModel;
    }

    @Override
    public void initConnection(HttpURLConnection conn) throws IOException {
        JsonPostConnectionHandler.setConnectionParameters(conn);
        OutputStream os = conn.getOutputStream();
        os.write(JsonPostConnectionHandler.getJsonBodyLikeByte(sendEventModel.getDataLikeJson()));
    }

    @Override
    public boolean onResponse(HttpURLConnection conn) {
        AppContext.logger().info(TAG, "connection: " + conn);
        // The response body and status are not read, and false is returned for every response.
        return false;
    }
}
