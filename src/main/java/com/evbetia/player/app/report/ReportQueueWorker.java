package com.evbetia.player.app.report;

import com.evbetia.collector.data.IAggregatableReportEntry;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.FileUtil;
import com.evbetia.player.util.TimeProvider;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;

public class ReportQueueWorker extends Loggable {

	/**
	 * queue flush trigger: entries count
	 */
	static final int QUEUE_SIZE_FLUSH_TRIGGER = 1000;
	/**
	 * queue max size: discard older entries to this size in case of overflow
	 */
	static final int QUEUE_OVERFLOW_DISCARD = 1200;
	/**
	 * queue flush trigger: time (seconds)
	 */
	static final int QUEUE_FLUSH_INTERVAL = 120;
	/**
	 * how long to keep report file from last modification (one month)
	 */
	static final long CLEANUP_FILE_AGE = TimeUnit.DAYS.toMillis(30);
	/**
	 * maximum report files count
	 */
	static final long MAX_FILE_COUNT = 15000;

	public ReportQueueWorker(ScheduledExecutorService aExecutor) {
		this.executor = aExecutor;
	}

	IAppContext appContext;
	Map<Object, IAggregatableReportEntry<?>> reportEntries = new HashMap<Object, IAggregatableReportEntry<?>>();

	ScheduledExecutorService executor;
	ScheduledExecutorService flushExecutor;
	Object flushAccessSync = new Object();

	FlushRunner flushRunner;
	volatile FlushOnceRunner flushOnceRunner;
	ReportUploadWorker reportUploader;

	// storage
	File reportFileStorage;
	File reportTmpStorage;
	boolean reportDirInitialized = false;

	TimeProvider timeProvider = TimeProvider.DEFAULT_TIME_PROVIDER;

	private Callable<Boolean> isStoppedStatus = new Callable<Boolean>() {
		@Override
		public Boolean call() throws Exception {
			return !isRunning();
		}
	};

	private Runnable timeUpdater = new Runnable() {
		@Override
		public void run() {
			Platform.INSTANCE.setThreadTrafficStatsTag(6);
			timeProvider.waitForServerTime(appContext, 5000L, isStoppedStatus);
		}
	};

	protected ScheduledExecutorService getExecutor() {
		return executor;
	}

	/**
	 * starts queue worker
	 * 
	 * @param aAppContext
	 */
	void start(IAppContext aAppContext) {
		synchronized (flushAccessSync) {
			if (flushExecutor == null) {
				if (isLogDebug()) {
					logDebug("starting report queue...");
				}

				// set app context
				appContext = aAppContext;

				// create directories & .nomedia
				reportFileStorage = new File(aAppContext.getStorageDirectory(), "reports/play");
				reportFileStorage.mkdirs();

				reportTmpStorage = new File(aAppContext.getStorageDirectory(), "reports/tmp");
				reportTmpStorage.mkdirs();

				try {
					File nomedia = new File(reportFileStorage, ".nomedia");
					// Records whether the directory had a .nomedia file before this start, read
					// before the file is created; cleanup uses it to decide on very old files.
					reportDirInitialized = nomedia.exists();
					nomedia.createNewFile();

					nomedia = new File(reportTmpStorage, ".nomedia");
					nomedia.createNewFile();
				} catch (Exception e) {
					logWarning("can't create nomedia file", e);
				}

				// create executor
				flushExecutor = getExecutor();
				flushRunner = new FlushRunner(this);

				flushExecutor.execute(timeUpdater);
				// First periodic run after 20 seconds, then every 120; the first run also performs
				// startup cleanup.
				flushExecutor.scheduleAtFixedRate(flushRunner, 20, QUEUE_FLUSH_INTERVAL, TimeUnit.SECONDS);

				if (isLogDebug()) {
					logDebug("report queue started");
				}

				reportUploader = new ReportUploadWorker();
				// Media report upload stays off until the first successful cleanup calls
				// activateUploader.
				reportUploader.setMediaReportUploadActive(false);
				reportUploader.start(this, aAppContext);
			} else {
				logWarning("start: already started");
			}
		}
	}

	/**
	 * terminates queue worker
	 * 
	 * @param aAppContext
	 */
	void stop(IAppContext aAppContext) {
		synchronized (flushAccessSync) {
			if (flushExecutor != null) {
				reportUploader.stop(aAppContext);
				reportUploader = null;

				if (isLogDebug()) {
					logDebug("stopping report queue...");
				}

				// ask runner to stop
				flushRunner.terminate();

				// flush as last entry
				triggerFlush();

				// stop executor; already submitted flush still runs
				flushExecutor.shutdown();
				flushRunner = null;
				flushExecutor = null;

				if (isLogDebug()) {
					logDebug("report queue stopped");
				}

				appContext = null;
			} else {
				logWarning("stop: not running");
			}
		}
	}

	@SuppressWarnings("unchecked")
	public <T> void add(IAggregatableReportEntry<T> entry) {
		logDebug("adding report entry to queue: " + entry);

		IAggregatableReportEntry<T> actualRecord = null;
		int size = 0;

		// The map lock covers lookup, insert and aggregation into an existing record, which
		// additionally happens under that record's own lock.
		synchronized (reportEntries) {
			// find actual record
			actualRecord = (IAggregatableReportEntry<T>) reportEntries.get(entry.getKey());

			// add new entry record
			if (actualRecord == null) {
				reportEntries.put(entry.getKey(), entry);
			} else {
				// aggregate
				synchronized (actualRecord) {
					actualRecord.add((T) entry);
				}
			}

			// update size
			size = reportEntries.size();
		}

		// check queue
		if (size > QUEUE_SIZE_FLUSH_TRIGGER) {
			triggerFlush();
		}
	}

	/**
	 * trigger flush of queue in background
	 */
	void triggerFlush() {
		// execute for single run
		synchronized (flushAccessSync) {
			if (flushExecutor == null || flushExecutor.isShutdown()) {
				logWarning("queue is shutting down, ignoring triggerFlush");
				return;
			}

			// At most one one-shot flush is pending; further triggers are dropped until it
			// finishes and clean() clears the field.
			if (flushOnceRunner == null) {
				logDebug("scheduling to flush report entries to disk");
				flushOnceRunner = new FlushOnceRunner(this);
				flushExecutor.execute(flushOnceRunner);
			}
		}
	}

	static class FlushOnceRunner implements Runnable {
		ReportQueueWorker q;

		public FlushOnceRunner(ReportQueueWorker wrkr) {
			this.q = wrkr;
		}

		synchronized ReportQueueWorker getWorker() {
			return q;
		}

		@Override
		public void run() {
			ReportQueueWorker instance = getWorker();
			if (instance != null) {
				instance.logDebug("FlushOnceRunner: flushing report entries to disk");
				instance.flushToDisk();
			}
			clean();
			if (instance != null) {
				instance.logDebug("FlushOnceRunner: finished");
			}
		}

		public synchronized void clean() {
			if (q != null) {
				q.flushOnceRunner = null;
				q = null;
			}
		}
	}

	static class FlushRunner implements Runnable {
		ReportQueueWorker q;
		static AtomicBoolean initStarted = new AtomicBoolean(false);
		static AtomicBoolean initFinished = new AtomicBoolean(false);

		public FlushRunner(ReportQueueWorker wrkr) {
			this.q = wrkr;
		}

		synchronized ReportQueueWorker getWorker() {
			return q;
		}

		void init() {
			ReportQueueWorker w = getWorker();
			try {
				// The flags are static, so across all runners only one performs cleanup; on
				// failure initStarted is reset so a later run retries.
				if (initStarted.compareAndSet(false, true)) {
					if (w.cleanOldFiles()) {
						initFinished.set(true);
						w.activateUploader();
					} else {
						initStarted.set(false);
					}
				}

				// wait while another runner performs the cleanup
				boolean wasWaiting = false;
				// Other runners wait in 500 ms steps for that cleanup, leaving early if this
				// runner is terminated.
				while (!initFinished.get() && initStarted.get()) {
					if (getWorker() == null) {
						break;
					}
					w.logDebug("waiting for cleanup finish");
					Thread.sleep(500);
					wasWaiting = true;
				}
				if (wasWaiting) {
					w.logDebug("cleanup has finished");
				}
			} catch (Exception e) {
				// Any exception, including interruption of the sleep, resets both flags so cleanup
				// is redone on a later run.
				w.logDebug("cleanup was interrupted", e);
				initStarted.set(false);
				initFinished.set(false);
			}
		}

		@Override
		public void run() {
			if (!initFinished.get()) {
				init();
			}
			// Flushes even when cleanup did not finish.
			ReportQueueWorker instance = getWorker();
			if (instance != null) {
				try {
					instance.flushToDisk();
				} catch (Throwable t) {
					instance.logDebug("flush was interrupted");
				}
			}
		}

		public void terminate() {
			synchronized (this) {
				q = null;
			}
		}
	}

	protected void flushToDisk() {
		// copy to temp storage
		LinkedList<IAggregatableReportEntry<?>> entries = new LinkedList<IAggregatableReportEntry<?>>();
		synchronized (reportEntries) {
			if (reportEntries.isEmpty()) {
				// nothing to do
				return;
			}

			// copy to temp list
			entries.addAll(reportEntries.values());

			// and clear items
			reportEntries.clear();
		}

		// commit directly to disk, catching all exceptions; on failure
		// return entries to the queue
		try {
			logDebug("flushing to disk " + entries.size() + " report entries");
			commitToDisk(entries);
		} catch (Exception e) {
			if (!isLogDebug()) {
				logError("failed to flush entries, returning entries to queue (" + e + ")");
			} else {
				logError("failed to flush entries, returning entries to queue", e);
			}

			// protect disk size; limit queue to QUEUE_OVERFLOW_DISCARD entries
			if (entries.size() > QUEUE_OVERFLOW_DISCARD) {
				int toDrop = entries.size() - QUEUE_OVERFLOW_DISCARD;
				for (int i = 0; i < toDrop; i++) {
					entries.removeFirst();
				}

				logError("queue overflow, wiped out " + toDrop + " older entries");
			}

			// return entries to queue for later processing
			for (IAggregatableReportEntry<?> entry : entries) {
				// Re-adding aggregates with entries queued meanwhile and may trigger another flush
				// above 1000 keys.
				add(entry);
			}
		}
	}

	protected void commitToDisk(List<? extends IAggregatableReportEntry<?>> entries) throws Exception {
		// generate commit unique ID
		String commitId = UUID.randomUUID().toString();

		// save to disk with commit = 2 phase: save as tmp, rename to mpr
		File sourceFile = new File(reportTmpStorage, commitId + ".tmp");
		// Written into tmp storage and renamed into report storage afterwards; only .mpr files are
		// listed, so a partial file is never read as a report.
		PrintWriter ps = new PrintWriter(sourceFile);
		for (IAggregatableReportEntry<?> en : entries) {
			en.writeReportEntry(ps);
		}
		ps.close();

		// commit to disk
		File destFile = new File(reportFileStorage, commitId + ".mpr");
		if (!sourceFile.renameTo(destFile)) {
			throw new IOException("failed to commit report file");
		}
	}

	boolean isRunning() {
		synchronized (flushAccessSync) {
			return flushRunner != null;
		}
	}

	private boolean deleteReportFile(File fileToDelete) {
		if (!fileToDelete.delete()) {
			logWarning("can't delete old report file " + fileToDelete);
			return false;
		} else {
			return true;
		}
	}

	protected boolean cleanOldFiles() {
		logDebug("cleanup: cleaning report files");

		// clean tmp storage, all files
		FileUtil.deleteAllFiles(reportTmpStorage, new String[] { "tmp" });

		// update time from server (if can)
		logDebug("cleanup: waiting for server time");
		// Runs the server time wait on this thread, before any age-based deletion.
		timeUpdater.run();

		// check if termination requested and drop out now
		if (!isRunning()) {
			logDebug("cleanup: queue stopped, skipping");
			return false;
		}

		// for report storage start: calculate number of files and delete older
		// then range
		logDebug("cleanup: getting report files");
		Iterator<File> filesIterator = getReportFiles();

		// check for no files - skip timeout synchronization
		if (!filesIterator.hasNext()) {
			FileUtil.deleteAllFiles(reportFileStorage, new String[] { "tmp" });
			logDebug("cleanup: no files in report directory, skip clean up");
			return true;
		}

		// put on timer & report checking
		logDebug("cleanup: checking and cleaning up old files");
		long currentTime = timeProvider.getCurrentTime();
		long totalFiles = 0;
		long purgedFiles = 0;

		// check if time was updated and skip file delete if not
		if (currentTime > 0) {
			// delete old files
			logDebug("cleanup: online, has server time, cleaning old files");
			while (filesIterator.hasNext()) {
				File fileToDelete = filesIterator.next();
				totalFiles++;

				long fileLastModified = fileToDelete.lastModified();
				long fileAge = currentTime - fileLastModified;

				// delete file
				if ((fileAge > CLEANUP_FILE_AGE) && (fileAge < CLEANUP_FILE_AGE * 24 || !reportDirInitialized)) {
					if (deleteReportFile(fileToDelete)) {
						purgedFiles++;
					}
				}

				// check terminator status
				if (!isRunning()) {
					logDebug("cleanup: queue stopped, skipping");
					return false;
				}
			}
			// for synchronized time report deletion result
			logDebug("cleanup: deleted " + purgedFiles + " old report files from " + totalFiles + " total");
		} else {
			// here when offline - unsure that can delete old files, count them
			// only
			logDebug("cleanup: offline, checking file count");
			while (filesIterator.hasNext()) {
				filesIterator.next();
				totalFiles++;

				// check terminator status
				if (!isRunning()) {
					logDebug("cleanup: queue stopped, skipping");
					return false;
				}
			}
		}

		// check number of files; delete if more  than MAX_FILE_COUNT
		if (totalFiles - purgedFiles > MAX_FILE_COUNT) {
			// get all files as collection and sort
			logDebug("cleanup: getting file list");
			filesIterator = getReportFiles();
			List<File> filesCollection = new LinkedList<File>();

			while (filesIterator.hasNext()) {
				filesCollection.add(filesIterator.next());

				// check terminator status
				if (!isRunning()) {
					logDebug("cleanup: queue stopped, skipping");
					return false;
				}

			}
			// Recounted from a fresh listing, since earlier deletions changed the directory.
			totalFiles = filesCollection.size();
			if (totalFiles > MAX_FILE_COUNT) {
				logWarning("cleanup: too many report files aggregated (" + totalFiles + "), cleaning up");

				// sort by last modified, oldest first
				logDebug("cleanup: building and sorting file list");
				Collections.sort(filesCollection, new Comparator<File>() {
					@Override
					public int compare(File o1, File o2) {
						long m1 = o1.lastModified();
						long m2 = o2.lastModified();
						// Ascending by modification time, so the oldest files are deleted first.
						return m1 < m2 ? -1 : ((m1 == m2) ? 0 : 1);
					}
				});

				// now calculate how many extra and delete them
				long extraFiles = totalFiles - MAX_FILE_COUNT + (MAX_FILE_COUNT / 3);
				logDebug("cleanup: deleting extra " + extraFiles + " files");
				Iterator<File> purgeIterator = filesCollection.iterator();
				purgedFiles = 0;
				while (purgeIterator.hasNext() && extraFiles > 0) {
					if (deleteReportFile(purgeIterator.next())) {
						purgedFiles++;
					}

					extraFiles--;

					// check terminator status
					if (!isRunning()) {
						logDebug("cleanup: queue stopped, skipping");
						return false;
					}
				}

				logDebug("cleanup: done deleting extra " + purgedFiles + " files");
			} else {
				// Nothing was deleted from this listing, so the remaining count is the full
				// recount.
				purgedFiles = 0;
			}
		}

		// few report files left: also remove stray tmp files from report storage
		if ((totalFiles - purgedFiles) < 500) {
			FileUtil.deleteAllFiles(reportFileStorage, new String[] { "tmp" });
		}

		logDebug("cleanup: finished");
		return true;
	}

	private void activateUploader() {
		synchronized (flushAccessSync) {
			if (reportUploader != null) {
				reportUploader.setMediaReportUploadActive(true);
			}
		}
	}

	/**
	 * Gets the list of report files 
	 * @see org.apache.commons.io.filefilter.FileFilterUtils
	 * @see org.apache.commons.io.filefilter.IOFileFilter
	 */
	public Iterator<File> getReportFiles() {
		File reportFileStorage = this.reportFileStorage;
		if (reportFileStorage != null) {
			return FileUtils.iterateFiles(reportFileStorage, new String[] { "mpr" }, true);
		} else {
			// return empty iterator
			return FileUtils.iterateFiles(new File("/"), new String[] { "mpr___" }, true);
		}
	}
}
