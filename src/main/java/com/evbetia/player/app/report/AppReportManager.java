/*
 * Routes playback and event reports into a queue worker that runs on its own single-thread
 * executor. init builds the executor and creates and starts the queue only when reporting is
 * enabled at that moment. shutdown stops the queue before shutting the executor down. Each report
 * overload stamps an entry with the current time and passes it to reportPlay(entry), which adds it
 * to the queue. appContext is null before init and after shutdown, so report calls belong between
 * the two.
 */
package com.evbetia.player.app.report;

import com.evbetia.collector.data.IAggregatableReportEntry;
import com.evbetia.collector.data.impl.EventReportEntry;
import com.evbetia.collector.data.impl.MediaReportEntry;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.TimeProvider;

import java.util.concurrent.ScheduledExecutorService;

public class AppReportManager extends Loggable implements IReportManager {

	IAppContext appContext;

	ReportQueueWorker reportQueue;
	ScheduledExecutorService executor;

	public void init(IAppContext appContext) {
		logDebug("initializing report manager");
		this.executor = appContext.getUpdateManager().createSingleThreadExecutor(AppReportManager.class.getSimpleName(), 2);
		appContext.getUpdateManager().detachExecutor(executor);
		this.appContext = appContext;
		boolean reportingEnabled = appContext.isReportingEnabled();
		if (reportingEnabled) {
			reportQueue = new ReportQueueWorker(executor);
			reportQueue.start(appContext);
		} else {
			logDebug("reporting is disabled");
        }
	}

	public void shutdown(IAppContext appContext) {
		logDebug("stopping report manager");
		// The fields are copied to locals before the null checks and then cleared, so a second
		// shutdown finds nothing to stop.
		ReportQueueWorker reportQueue = this.reportQueue;
		if (reportQueue != null) {
			reportQueue.stop(appContext);
		}
		this.reportQueue = null;
		ScheduledExecutorService executor = this.executor;
		if (executor != null) {
			executor.shutdown();
		}
		this.executor = null;
		this.appContext = null;
	}

	@Override
	public void reportPlay(String playerId, String playerTitle, String channel, String mediaId,
						   String fileName, String mediaUrl, int width, int height, String mediaType,
						   long durationMs, int resultCode, int eventId) {
		// Reporting is checked again on every call, so no entry is built while it is off.
		if (appContext.isReportingEnabled()) {
			reportPlay(new MediaReportEntry(TimeProvider.DEFAULT_TIME_PROVIDER.getCurrentTime(),
					playerId, playerTitle, channel, mediaId,
					fileName, mediaUrl, width, height, mediaType,
					durationMs, resultCode, eventId));
		}
	}

	@Override
	public void reportPlay(String playerId, String playerTitle, String channel, String mediaId,
						   long durationMs, int resultCode) {
		if (appContext.isReportingEnabled()) {
			reportPlay(new MediaReportEntry(TimeProvider.DEFAULT_TIME_PROVIDER.getCurrentTime(),
					playerId, playerTitle, channel, mediaId, null, durationMs, resultCode));
		}
	}

	@Override
	public void reportEvent(String category, String action, long value) {
		if (appContext.isReportingEnabled()) {
			reportPlay(new EventReportEntry(TimeProvider.DEFAULT_TIME_PROVIDER.getCurrentTime(), category, action, value));
		}
	}

	@Override
	public void reportPlay(IAggregatableReportEntry<?> entry) {
		if (appContext.isReportingEnabled()) {
			ReportQueueWorker reportQueue = this.reportQueue;
			// The queue is null when reporting was disabled at init time; if reporting is enabled
			// now, the entry is logged and dropped.
			if (reportQueue != null) {
				reportQueue.add(entry);
			} else {
				logError("no report queue");
			}
		}
	}

}
