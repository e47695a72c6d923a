/*
 * Shows a service queue's current serving number as widget text, kept current by polling. init
 * installs an HttpBinaryUpdateHandler for the queue status URL at the AppContext interval, with
 * retries off, and passes it cacheName. After each successful load, QueueUpdatehandler calls
 * updateText, which reads the cached JSON under that name and takes its current_max_in_serving
 * value. updateText dispatches update 258 only when the number differs from the stored one. The
 * stored number is read and written under the instance monitor, so callers on different threads
 * see a consistent value.
 */
package com.evbetia.player.model.widget;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.UpdateException;

import org.apache.commons.lang.ObjectUtils;

public class QueueWidgetModel extends TextWidgetModel {
    @Expose
    public String queueName;
    @Expose
    public String queueKey;

    private int currentQueueNumber = 0;

    private Gson queueGson;

    String cacheName = null;

    public synchronized int getCurrentQueueNumber() {
        return currentQueueNumber;
    }

    /**
     * Returns true only when the stored value really changed, and that decides whether updateText
     * dispatches; setting 5 twice returns true, then false.
     */
    public synchronized boolean setCurrentQueueNumber(int queueNumber) {
        if (!ObjectUtils.equals(currentQueueNumber, queueNumber)) {
            currentQueueNumber = queueNumber;
            return true;
        }
        else
            return false;
    }

    /**
     * There is no isInitialized guard, so every call creates a new Gson. The poll handler,
     * however, is created only once.
     */
    @Override
    public void init(int order) {
        super.init(order);

        queueGson = new Gson();

        // TextWidgetModel.init has already set a NotifyUpdateHandler, so the poll handler is
        // created once, while cacheName is still unset.
        if (cacheName == null) {
            // The name includes the queue key, so each queue gets its own cache entry, and
            // loadCurrentQueueNumber reads it back under the same name.
            cacheName = "queue."+HttpBinaryUpdateHandler.createCacheName(queueKey);
            HttpBinaryUpdateHandler<TextWidgetModel> updaterHandler = new HttpBinaryUpdateHandler<>(this, getQueueStatusUrl(), cacheName,
                    true, null);
            setUpdateHandler(updaterHandler);
            setUpdateInterval(getReloadIntervalMs());
            updaterHandler.setRetryDownloadsEnabled(false);
            updaterHandler.setOnLoadSuccessHandler(new QueueUpdatehandler());
        }

    }

    private int getReloadIntervalMs() {
        return (int) AppContext.getInstance().getQueueUpdateIntervalMs();
    }

    private String getQueueStatusUrl() {
        return AppContext.getInstance().getQueueServerUrl() + "/momento/queueStatus/queuekey/" + queueKey;
    }


    @Override
    public String getText() {
        // Always the number as a decimal string, so it shows "0" before any data arrives.
        return "" + getCurrentQueueNumber();
    }

    @Override
    public String getFormattedText() {
        return getText();
    }

    @Override
    public void updateText() {
        if (setCurrentQueueNumber(loadCurrentQueueNumber())) {
            dispatchUpdate(258);
        }
        else
            if (isLogDebug()) logDebug("queue '"+getQueueStatusUrl()+"' not changed");
    }



    private int loadCurrentQueueNumber() {
        int currentQueue = 0;
        // The read lock is held while the entry is read, and it is released in finally so a parse
        // failure cannot leave it held.
        AppContext.getInstance().getCacheManager().lockRead(cacheName);
        try {
            String text = AppContext.getInstance().getCacheManager().getCachedString(cacheName);
            currentQueue = parseQueueStatus(text);
        }
        catch (Throwable e) {
            logError("error parsing rss", e);
            dispatchFailure("error parsing rss", e);
        }
        finally {
            AppContext.getInstance().getCacheManager().unlockRead(cacheName);
        }
        return currentQueue;
    }

    private int parseQueueStatus(String jsonData) {
        // Only current_max_in_serving is read; other fields are ignored, and if it is absent the
        // int stays 0.
        return queueGson.fromJson(jsonData, QueueStatusData.class).currentQueueStatus;
    }


    private static class QueueStatusData {
        @SerializedName("current_max_in_serving")
        public int currentQueueStatus;
    }

    /**
     * Stateless and static, it reaches the model through the handler, so one class serves every
     * queue widget.
     */
    public static class QueueUpdatehandler implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<TextWidgetModel> {
        @Override
        public void onLoadSuccess(HttpBinaryUpdateHandler<TextWidgetModel> handler, boolean hasData, boolean fallbackToCache) throws UpdateException {
            handler.getModel().updateText();
        }
    }
}
