/*
 * Connects a ServeAdLoader to the update machinery. The scheduled task re-runs the loader's fetch
 * element while holding the loader's updateSync lock, and stamps the fetch start time that the
 * loader uses to space fetches apart. The HTTP handlers build their cache names from the loader's
 * prefix, the source and a file suffix. They also copy warnings and failures to the screen during
 * its first load. The prefetch handler hands downloaded text to onPrefetchComplete and the fetch
 * handler hands it to onFetchComplete, while a failed fetch becomes the loader's skip reason.
 */
package com.evbetia.player.model.widget.servead.loader;

import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.model.base.InternalElement;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.UpdateThreadManager;
import com.evbetia.player.util.TimeProvider;

public class ServeAdLoadHandlers {

    /**
     * Priority 1 is passed to the base task. The isScheduled flag is read and written only through
     * loader.updateSync, the same lock the loader holds when it decides whether to schedule.
     */
    static class ServeAdScheduledFetchTask extends UpdateThreadManager.PriorityTask {
        ServeAdLoader loader;
        final ObjectLogger logger;

        ServeAdScheduledFetchTask(ServeAdLoader loader) {
            super(1);
            this.loader = loader;
            this.logger = new ObjectLogger(loader.getAppContext().getLogger(), this);
        }

        private boolean isScheduled;

        @Override
        public void run() {
            // Returning early for a terminated loader also leaves isScheduled true, so later
            // scheduleIn calls do nothing.
            synchronized (loader.updateSync) {
                if (loader.isTerminated()) {
                    return;
                }
                if (logger.isLogTrace())
                    logger.trace("scheduled fetch invoking runUpdate");
                // getFetchElapsed measures against this timestamp; fetches that the handler starts
                // on its own do not update it.
                loader.fetchElapsedTime = TimeProvider.elapsedRealtime();
                loader.fetch.runUpdate();
                // The flag is cleared only after runUpdate returns, so a scheduleIn call made on
                // this thread during the update finds it set and is ignored.
                isScheduled = false;
            }
        }

        /**
         * Keeps at most one run pending: while one is pending, further calls are ignored even if
         * they ask for a shorter delay.
         */
        public void scheduleIn(int milliseconds) {
            synchronized (loader.updateSync) {
                if (!isScheduled) {
                    loader.getAppContext().getUpdateManager().scheduleUpdate(this, milliseconds);
                    isScheduled = true;
                }
            }
        }

        public boolean isScheduled() {
            synchronized (loader.updateSync) {
                return isScheduled;
            }
        }
    }

    static abstract class ServeAdHttpHandler extends HttpUpdateHandler<InternalElement> {
        final ServeAdLoader loader;

        public ServeAdHttpHandler(ServeAdLoader loader, InternalElement element, CharSequence source, String file) {
            // The cache name is the loader prefix serveAd/, then the name createCacheName builds
            // from the source, then .fetch or .prefetch, so the two handlers of one loader keep
            // separate entries.
            super(element, source, loader.cachePrefix + HttpBinaryUpdateHandler.createCacheName(source.toString()) + "." + file);
            this.loader = loader;
        }

        @Override
        public void dispatchFailure(String message, Throwable e) {
            super.dispatchFailure(message, e);
            dispatchScreenWarning(message, e);
        }

        @Override
        public void dispatchWarning(String message, Throwable e) {
            super.dispatchWarning(message, e);
            dispatchScreenWarning(message, e);
        }

        /**
         * Messages reach the screen only while it is on its first load and this handler is not
         * terminated; otherwise they stay with the base handler.
         */
        protected void dispatchScreenWarning(String message, Throwable e) {
            if (loader.screen.isFirstLoad() && !isTerminated()) {
                loader.screen.dispatchWarning(message, e);
            }
        }
    }

    static class ServeAdPrefetchHandler extends ServeAdHttpHandler {


        public ServeAdPrefetchHandler(ServeAdLoader loader, InternalElement element, CharSequence source, String file) {
            super(loader, element, source, file);
        }

        @Override
        protected void onLoadSuccess(String text) throws UpdateException {
            // Parse errors come back from onPrefetchComplete as UpdateException, so the base
            // handler treats them as a failed load.
            loader.onPrefetchComplete(text);
        }

        @Override
        public synchronized void terminate() {
            super.terminate();
        }
    }

    static class ServeAdFetchHandler extends ServeAdHttpHandler {

        public ServeAdFetchHandler(ServeAdLoader loader, InternalElement element, CharSequence source, String file) {
            super(loader, element, source, file);
        }

        @Override
        public synchronized void deactivateUpdate() {
            super.deactivateUpdate();
        }

        /**
         * Left empty because onDownloadSuccess has already handed the fetch result to the loader.
         */
        @Override
        protected void onLoadSuccess(String text) throws UpdateException {

        }

        @Override
        protected boolean onDownloadSuccess(String text) {
            // The loader parses the text before the base handling runs, and the base return value
            // is passed through unchanged.
            loader.onFetchComplete(text);
            return super.onDownloadSuccess(text);
        }

        @Override
        public void dispatchFailure(String message, Throwable e) {
            super.dispatchFailure(message, e);
            // The handler's error text becomes the loader's skip reason, which also clears the
            // current ad.
            loader.setSkipReason(getErrorText());
        }
    }



}
