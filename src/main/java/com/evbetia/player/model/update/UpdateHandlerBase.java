/*
 * Base for update handlers bound to one model. It schedules a single update task and a recurrent
 * one through the app context's update manager, and each task calls the subclass's performUpdate.
 * Load, download-failure, error and info state are kept under the handler's own monitor. Status
 * changes become model update events: async listeners are asked on the calling thread, then an
 * optional updater runnable and the listeners run through a platform UI invoker. Tasks hold the
 * handler weakly, so a collected or terminated handler makes queued tasks return without work, and
 * terminate also cancels the single task that deactivateUpdate leaves running.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IAsyncModelListener;
import com.evbetia.player.model.base.IModelListener;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.Cleanable;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.TimeProvider;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;

public abstract class UpdateHandlerBase<Model extends ModelElement<?>> extends Loggable implements IUpdateHandler<Model> {

	/**
	 * Guarded by its own monitor, not the handler's. Dispatching always iterates a fresh copy, so
	 * a listener may add or remove listeners during a callback.
	 */
	private final List<IModelListener<Model>> modelListeners = new ArrayList<IModelListener<Model>>();

	/**
	 * Null means no text; the setters store empty strings as null, so has* and the "" returned by
	 * the getters stay consistent.
	 */
	protected String errorText = null;
	protected String infoText = null;

	private boolean isUpdateActive = false;
	private boolean isTerminated = false;
	/**
	 * Non-positive means no recurrent schedule and no timeout-triggered single update. It is
	 * compared directly with TimeProvider.elapsedRealtime differences, so it uses the same unit.
	 */
	private volatile int updateInterval = -1;
	protected boolean isLoadComplete = false;
	/**
	 * Tri-state. Null means unknown or reset, TRUE enables retryFailedDownloads, and FALSE after
	 * performUpdate lets a task drop its ignoreUpdateActive flag.
	 */
	protected volatile Boolean isDownloadFailed = null;
	private boolean retryFailedDownloadsEnabled = true;
	protected AtomicBoolean isInUpdate = new AtomicBoolean();
	private boolean isDispatchUpdateEnabled = true;
	protected volatile boolean isDispatchProgressEnabled = true;
	private String cacheName = null;
	boolean isOfflineIfCacheAvailable = false;
	/**
	 * Both stay -1 until a subclass reports a size or progress; a retry puts progress back to -1.
	 */
	private volatile int loadSize = -1;
	private volatile int loadProgress = -1;
	private long notModifiedSince;
	/**
	 * Zero means no run yet. It is written when a single update is scheduled and again when any
	 * task starts running, and feeds both the timeout throttle and the recurrent start delay.
	 */
	private AtomicLong lastUpdateTaskRunTime = new AtomicLong();

	private Model model;

	public UpdateHandlerBase(Model model) {
		this.model = model;
	}

	public UpdateHandlerBase(Model model, String cacheName) {
		this.model = model;
		this.cacheName = cacheName;
	}

	public Model getModel() {
		return model;
	}

	@Override
	public synchronized boolean isLoadComplete() {
		return isLoadComplete;
	}

	public synchronized void setLoadComplete(boolean isLoadComplete) {
		this.isLoadComplete = isLoadComplete;
	}

	@Override
	public synchronized void resetFailedDownloads() {
		// Load completion is cleared only when the failure also left an error text; in every case
		// the failure flag is reset to unknown.
		if (isDownloadFailed != null && isDownloadFailed && hasError()) {
			isLoadComplete = false;
			setErrorText(null);
		}
		isDownloadFailed = null;
	}

	protected synchronized void setDownloadFailed(boolean isDownloadFailed) {
		this.isDownloadFailed = isDownloadFailed;
	}

	@Override
	public boolean retryFailedDownloads() {
		synchronized (this) {
			// Returns false without touching state when retrying is off or no failure is recorded.
			// Otherwise it clears the error, resets progress and queues a single update while
			// still holding the monitor.
			if (!retryFailedDownloadsEnabled || isDownloadFailed == null || !isDownloadFailed) return false;
			synchronized (this) {
				if (hasError()) {
					setLoadProgress(-1);
					setErrorText(null);
				}
				isDownloadFailed = null;
			}
			runUpdate();
		}
		return true;
	}

	public void setRetryDownloadsEnabled(boolean retryFailedDownloadsEnabled) {
		this.retryFailedDownloadsEnabled = retryFailedDownloadsEnabled;
	}

	public boolean isRetryDownloadsEnabled() {
		return retryFailedDownloadsEnabled;
	}

	@Override
	public boolean isCompletelyLoaded() {
		return isLoadComplete();
	}

	/**
	 * Whether the handler has acquired an Error
	 */
	@Override
	public synchronized boolean hasError() {
		return this.errorText != null;
	}

	/**
	 * The Error text if any; empty string if no Error
	 */
	@Override
	public synchronized String getErrorText() {
		return errorText != null ? errorText : "";
	}

	/**
	 * Sets Error text
	 */
	@Override
	public synchronized void setErrorText(String errorText) {
		this.errorText = StringUtils.isEmpty(errorText) ? null : errorText;
	}

	public boolean isDispatchProgressEnabled() {
		return isDispatchProgressEnabled;
	}

	public void setDispatchProgressEnabled(boolean isDispatchProgressEnabled) {
		this.isDispatchProgressEnabled = isDispatchProgressEnabled;
	}

	/**
	 * Whether the handler has info text (not Error)
	 */
	@Override
	public synchronized boolean hasInfo() {
		return this.infoText != null;
	}

	/**
	 * The info text if any (not Error); empty string if no info
	 */
	@Override
	public synchronized String getInfoText() {
		return infoText != null ? infoText : "";
	}

	/**
	 * Sets info text (not Error)
	 */
	@Override
	public synchronized void setInfoText(String infoText) {
		this.infoText = StringUtils.isEmpty(infoText) ? null : infoText;
	}

	/**
	 * Returns an indicator whether update is currently active
	 */
	@Override
	public synchronized boolean isUpdateActive() {
		return isUpdateActive;
	}

	/**
	 * Returns an indicator whether the handler has been permanently terminated
	 */
	@Override
	public synchronized boolean isTerminated() {
		return isTerminated;
	}

	protected synchronized void setUpdateActive(boolean isActive) {
		this.isUpdateActive = isActive;
	}

	@Override
	public synchronized void terminate() {
		// Deactivation cancels the recurrent task and this call then cancels the single one. Tasks
		// already queued see isTerminated and return.
		deactivateUpdate();
		cancelSingleUpdateTasks();
		isTerminated = true;
	}

	public void setNotModifiedSince(long notModifiedSince) {
		this.notModifiedSince = notModifiedSince;
	}

	public long getNotModifiedSince() {
		return notModifiedSince;
	}

	@Override
	public int getUpdateInterval() {
		return updateInterval;
	}

	@Override
	public void setUpdateInterval(int interval) {
		updateInterval = interval;
	}

	@Override
	public void restartUpdateInterval(int interval) {
		// The active state is read before deactivateUpdate clears it. Example: an active handler
		// restarted with interval 0 stays inactive with no recurrent task.
		boolean wasActive = isUpdateActive();
		setUpdateInterval(interval);
		deactivateUpdate();
		if (wasActive && interval > 0) {
			activateUpdate();
		}
	}

	@Override
	public int getLoadSize() {
		return loadSize;
	}
	protected void setLoadSize(int loadSize) {
		this.loadSize = loadSize;
	}
	@Override
	public int getLoadProgress() {
		return loadProgress;
	}
	protected void setLoadProgress(int loadProgress) {
		this.loadProgress = loadProgress;
	}
	
	public IAppContext getAppContext() {
		// Falls back to the global AppContext instance, with a warning, when there is no model or
		// the model has no context.
		IAppContext appContext = getModel() != null ? getModel().getAppContext() : null;
		if (appContext != null) return appContext;
		AppContext.logger().warn(this, "no model or app context");		
		return AppContext.getInstance();
	}
	
	public IContentCacheManager getCacheManager() {
		return getAppContext().getCacheManager();
	}

	@Override
	public synchronized void activateUpdate() {
		// Activating again while active does nothing. startUpdate(false, true) takes the recurrent
		// path with a 10 ms delay.
		if (!isUpdateActive()) {
			if (isLogDebug()) logDebug("activateUpdate");
			setUpdateActive(true);
			startUpdate(false, true);
		}
	}

	@Override
	public synchronized void activateUpdateIfExpired() {
		if (!isUpdateActive()) {
			if (isLogDebug()) logDebug("activateUpdateIfExpired");
			setUpdateActive(true);
			// Passes onTimeout=true, so the single update is subject to the interval throttle. The
			// handler is marked active, but no recurrent task is scheduled here.
			startUpdate(true, true, true, 10);
		}
	}

	@Override
	public void deactivateUpdate() {
		synchronized (this) {
			if (isUpdateActive() && isLogDebug()) logDebug("deactivateUpdate");
			synchronized (this) {
				setUpdateActive(false);
				cancelRecurrentUpdateTasks(); // single update tasks are left to run
			}
		}
	}

	private void cancelRecurrentUpdateTasks() {
		cancelUpdateTask(recurrentUpdateTask);
		// Clearing the field makes the next activation build a new recurrent task.
		recurrentUpdateTask = null;
	}

	private void cancelSingleUpdateTasks() {
		cancelUpdateTask(singleUpdateTask);
		singleUpdateTask = null;
	}

	/**
	 * reset clears the weak reference first, so a task the manager still runs finds no handler and
	 * returns.
	 */
	private void cancelUpdateTask(UpdateTask task) {
		if (task != null) {
			task.reset();
			IThreadManager updateManager = getAppContext().getUpdateManager();
			if (updateManager != null) updateManager.cancel(task);
		}
	}

	@Override
	public void runUpdate() {
		if (isLogDebug()) logDebug("runUpdate");
		// Runs one update now even on an inactive handler, because single tasks are built with
		// ignoreUpdateActive set.
		startUpdate(true, true);
	}

	protected void startUpdate(boolean isSingle, boolean ignoreUpdateActive) {
		startUpdate(isSingle, ignoreUpdateActive, 10);
	}

	/**
	 * Each task is created lazily under the handler's monitor and reused across calls until it is
	 * cancelled.
	 */
	UpdateTask singleUpdateTask, recurrentUpdateTask;

	private void traceUpdateTask(String prefix, UpdateTask task) {
		if (isLogTrace()) logTrace(prefix + " " + Strings.systemToString(task) + " " + task + " on " + getModel().getClass().getSimpleName() + " / " + getItemInfo());
	}

	protected void startUpdate(boolean isSingle, boolean ignoreUpdateActive, int delay) {
		startUpdate(isSingle, false, ignoreUpdateActive, delay);
	}

	protected void startUpdate(boolean isSingle, boolean onTimeout, boolean ignoreUpdateActive, int delay) {
		if (isSingle) {
			UpdateTask task;
			synchronized (this) {
				if (singleUpdateTask == null) {
					// The single task is built with ignoreUpdateActive true and the recurrent one
					// with false, whatever flag the caller passed.
					singleUpdateTask = new UpdateTask(this, true, model.getOrder());
				}
				task = singleUpdateTask;
			}
			traceUpdateTask("startUpdate - scheduling single update task", task);
			long now = TimeProvider.elapsedRealtime();
			long lut = lastUpdateTaskRunTime.get();
			// A timeout-triggered single update runs only with a positive interval and either no
			// earlier run (lut == 0) or at least one interval since it. Example: interval 60, last
			// run at 100, now 130 gives 30 < 60, so it is skipped. The timestamp is replaced only
			// when the run proceeds.
			boolean updateEnabled = !onTimeout || updateInterval > 0 && (lut == 0 || now - lut >= this.updateInterval) ;

			if (updateEnabled) {
				lastUpdateTaskRunTime.set(now);
				getAppContext().getUpdateManager().runUpdate(model.getOrder(), task);
			}
		} else {
			// hasSingle stays true when a recurrent task already exists, so an existing task is
			// rescheduled with the adjusted delay, or not run at all when there is no interval.
			boolean hasSingle = true;
			synchronized (this) {
				if (recurrentUpdateTask == null) {
					if (singleUpdateTask == null) hasSingle = false;
					recurrentUpdateTask = new UpdateTask(this, false, model.getOrder());
				}
			}
			int interval = getUpdateInterval();
			if (interval > 0) {
				traceUpdateTask("startUpdate - scheduling recurrent update task", recurrentUpdateTask);

				if (hasSingle) {
					// Aligns the first recurrent run to one interval after the last run. Example:
					// interval 60, last run 100, now 130, delay 10: min(60, 30)=30, max(10,
					// 30)=30. If that moment has already passed, the given delay is used.
					delay = (int) Math.max(delay, Math.min(interval, lastUpdateTaskRunTime.get() + interval - TimeProvider.elapsedRealtime()));
				}

				getAppContext().getUpdateManager().scheduleRecurrentUpdate(model.getOrder(), recurrentUpdateTask, interval, delay);
			} else {
				// Without an interval, the recurrent task runs once only when no single task had
				// been created.
				if (!hasSingle) {
					getAppContext().getUpdateManager().runUpdate(model.getOrder(), recurrentUpdateTask);
				} //else do nothing - handler was already forced
			}
		}
	}

	/**
	 * Called from UpdateTask.run after a 10 ms pause, and only while the handler is not
	 * terminated; a throwable from it is logged and stored as error text.
	 */
	protected abstract void performUpdate();

	@Override
	public void addModelListener(IModelListener<Model> listener) {
		synchronized (modelListeners) {
			this.modelListeners.add(listener);
		}
	}

	@Override
	public void removeModelListener(IModelListener<Model> listener) {
		synchronized (modelListeners) {
			this.modelListeners.remove(listener);
		}
	}

	@Override
	public List<IModelListener<Model>> cloneModelListeners() {
		synchronized (modelListeners) {
			return new ArrayList<IModelListener<Model>>(modelListeners);
		}
	}

	@Override
	public void addModelListeners(List<IModelListener<Model>> listeners) {
		synchronized (modelListeners) {
			modelListeners.addAll(listeners);
		}
	}

	@Override
	public void dispatchUpdate(int type, Runnable updater) {
		dispatchUpdate(new ModelUpdateInfo<Model>(type, model), updater);
	}

	@Override
	public void dispatchUpdate(int type) {
		dispatchUpdate(new ModelUpdateInfo<Model>(type, model), null);
	}
	
	protected void dispatchProgress(long progress) {
		// Sent with type 4098 and the progress value and no updater, so it reaches the UI invoker
		// only if some listener accepts it.
		if (isDispatchProgressEnabled()) dispatchUpdate(new ModelUpdateInfo<Model>(4098, getModel(), progress));
	}

	@Override
	public void dispatchUpdate(ModelUpdateInfo<Model> info) {
		dispatchUpdate(info, null);
	}

	@Override
	public void dispatchFailure(String message, final Throwable error) {
		if (error != null) {
			Throwable root = error;
			while (StringUtils.isEmpty(root.getMessage()) && root.getCause() != null && root.getCause() != root) root = root.getCause();
			String totalMessage = message;
			// Example: message "Load failed" with root IOException "timeout" gives "Load failed
			// (timeout) /IO/". A null message stays null.
			if (message != null && root != null) {
				if (!StringUtils.isBlank(root.getMessage())) totalMessage += " (" + root.getMessage() + ")";
				String eClass = root.getClass().getSimpleName().replace("Exception", "");
				if (!StringUtils.isBlank(eClass)) totalMessage += " /" + eClass + "/";
			}
			if (isLogDebug()) {
				logWarning("dispatchFailure " + message, root);
				// In debug mode the root's toString is appended when it differs from the original
				// throwable.
				if (error != root) message = totalMessage + " " + root;
				else message = totalMessage;
			} else {
				message = totalMessage;
			}
			// Stack traces are logged only for unchecked throwables (runtime exceptions and
			// errors); checked exceptions contribute just their message.
			if (!(root instanceof Exception) || root instanceof RuntimeException) {
				if (root != null) {
					StringWriter sw = new StringWriter();
					root.printStackTrace(new PrintWriter(sw));
					logDebug(sw.toString());
				}
			}
		} else
			logWarning("dispatchFailure " + message);
		// An unchanged error text dispatches nothing. The text is set at once, so hasError is true
		// immediately, and is set again inside the updater when that runs.
		if (!getErrorText().equals(message)) {
			final String errorContent = message;
			setErrorText(message);
			setInfoText(null);
			if (isDispatchUpdateEnabled) {
				dispatchUpdate(65537, new Runnable() {
					@Override
					public void run() {
						setErrorText(errorContent);
						setInfoText(null);
					}
				});
			} else {
				setErrorText(message);
				setInfoText(null);
			}
		}
	}

	/**
	 * Dispatch an infotext as warning, something-went-wrong style
	 */
	@Override
	public void dispatchWarning(String message, Throwable error) {		
		while (error != null && StringUtils.isEmpty(error.getMessage()) && error.getCause() != null) error = error.getCause();
		// If no throwable in the chain has a message, the last one's toString is appended in
		// parentheses instead.
		if (error != null) message += " (" + (error.getMessage() != null ? error.getMessage() : "" + error) + ")";
		logDebug("dispatchWarning " + message, error);
		// Unlike dispatchFailure, state changes only inside the updater when dispatching is on, so
		// getInfoText keeps the old value until the invoker runs it.
		if (!getInfoText().equals(message)) {
			final String errorContent = message;
			if (isDispatchUpdateEnabled) {
				dispatchUpdate(4097, new Runnable() {
					@Override
					public void run() {
						setErrorText(null);
						setInfoText(errorContent);
					}
				});
			} else {
				setErrorText(null);
				setInfoText(message);
			}
		}
	}

	/**
	 * Dispatch an infotext as notification, something-must-be-seen style
	 */
	@Override
	public void dispatchNotification(final String message) {
		// Same flow as dispatchWarning but with no throwable handling; a notification replaces any
		// error text.
		if (!getInfoText().equals(message)) {
			if (isDispatchUpdateEnabled) {
				dispatchUpdate(4096, new Runnable() {
					@Override
					public void run() {
						setErrorText(null);
						setInfoText(message);
					}
				});
			} else {
				setErrorText(null);
				setInfoText(message);
			}
		}
	}

	/**
	 * Dispatches a Model update event. Async listeners are asked synchronously
	 * in the current context; the update itself and the listeners are then
	 * invoked in the UI context if there is an updater or any listener accepted it.
	 */
	@Override
	public void dispatchUpdate(final ModelUpdateInfo<Model> info, final Runnable updater) {
		// When dispatching is disabled, neither the updater nor the listeners run.
		if (!isDispatchUpdateEnabled) return;

		//get cloned listeners list from the system thread to avoid list modifications and concurrent calls
		// notify async listeners from the current thread (usually the system update thread) - synchronously
		boolean modelUpdate = false;
		List<IModelListener<Model>> listeners = copyModelListeners();
		for (IModelListener<Model> listener : listeners) {
			if (listener instanceof IAsyncModelListener) {
				boolean onBeforeUpdate;
				try {
					onBeforeUpdate = ((IAsyncModelListener<Model>) listener).onBeforeUpdate(info);
				} catch (Exception e) {
					logError("error while invoking async listeners", e);
					continue;
				}
				// An async listener that throws or returns false does not count toward posting.
				// Any plain listener always counts.
				if (!onBeforeUpdate) continue;
			}
			modelUpdate = true;
		}

		if (updater != null || modelUpdate) {
			// ModelUpdater notifies every listener from a new copy, including async ones that
			// declined; onBeforeUpdate only decides whether anything is posted.
			Platform.INSTANCE.createUIInvoker(new ModelUpdater(this, info, updater)).start();
		}
	}

	/**
	 * Runs the updater, then the listeners. Its fields are cleared after run so the posted
	 * runnable no longer holds the handler, and logName is computed up front so toString still
	 * works afterwards.
	 */
	private static class ModelUpdater<Model extends ModelElement<?>>     
		implements Runnable {

		UpdateHandlerBase<Model> updateHandler;
		ModelUpdateInfo<Model> updateInfo;
		Runnable updater;
		String logName;
		
		public ModelUpdater(UpdateHandlerBase<Model> updateHandler, ModelUpdateInfo<Model> updateInfo, Runnable updater) {
			this.updateHandler = updateHandler;
			this.updateInfo = updateInfo;
			this.updater = updater;
			logName = updateInfo.getSource() != null ? updateInfo.getSource().getDisplayName() : "" + updateInfo;
		}
		
		@SuppressWarnings("rawtypes")
		@Override
		public void run() {
			try {
				if (updater != null) {
					updater.run();
				}
				List<IModelListener<Model>> listeners = updateHandler.copyModelListeners();
				for (IModelListener listener : listeners) {
					try {
						// Each listener is isolated, so one failing listener does not stop the
						// others.
						listener.onUpdate(updateInfo);
					} catch (Exception e) {
						updateHandler.logError("error while invoking model listener " + listener, e);
					}
				}
				// A Cleanable updater is cleaned only after all listeners were notified and only
				// when nothing escaped.
				if (updater != null && updater instanceof Cleanable) ((Cleanable) updater).clean();
			} catch (Throwable e) {
				try {
					// Anything escaping the updater becomes error text. If logging itself fails,
					// the message goes to standard error.
					updateHandler.setErrorText("error invoking update " + e);
					updateHandler.logError("error while invoking update  " + updateInfo, e);
				} catch (Throwable e2) {
					System.err.println(ModelUpdater.class.getName() + "error while logging exception " + e2);
				}
			}
			updateHandler = null;
			updateInfo = null;
			updater = null;
		}

		@Override
		public String toString() {
			return "UpdateHandler$ModelUpdater " + logName; 
		}
	}

	protected abstract String getItemInfo();

	/**
	 * Holds the handler through a weak reference, so a queued task does not keep the handler or
	 * its model alive.
	 */
	private static class UpdateTask
		extends UpdateThreadManager.PriorityTask {

		WeakReference<UpdateHandlerBase<?>> handlerRef;
		boolean ignoreUpdateActive;

		public UpdateTask(UpdateHandlerBase<?> updateHandler, boolean ignoreUpdateActive, int order) {
			super(order);
			this.handlerRef = new WeakReference<UpdateHandlerBase<?>>(updateHandler);
			this.ignoreUpdateActive = ignoreUpdateActive;
		}

		UpdateHandlerBase<?> getHandler() {
			WeakReference<UpdateHandlerBase<?>> myHandlerRef = handlerRef;
			return myHandlerRef != null ? myHandlerRef.get() : null;
		}

		@Override
		public void run() {
			UpdateHandlerBase<?> updateHandler = getHandler();
			// Returns without work when the handler is gone or terminated, or when it is inactive
			// and this task does not ignore that. A deactivated handler's recurrent task therefore
			// does nothing even if the manager still runs it.
			if (updateHandler == null || !updateHandler.isUpdateActive() && !ignoreUpdateActive || updateHandler.isTerminated()) return;

			// Stamped before the pause, so throttling counts from the start of the run.
			updateHandler.lastUpdateTaskRunTime.set(TimeProvider.elapsedRealtime());

			try {
				try {
					Thread.sleep(10); // short pause before performing the update
				} catch (InterruptedException e) {
					if (AppContext.logger().isDebug(this)) AppContext.logger().error(this, "update task handler was interrupted");
					return;
				}
				if (!updateHandler.isTerminated()) {
					updateHandler.performUpdate();
					// After a run that reported no download failure, or after any throwable, this
					// task runs only while the handler is active.
					if (Boolean.FALSE.equals(updateHandler.isDownloadFailed)) ignoreUpdateActive = false;
				}
			} catch (Throwable e) {
				ignoreUpdateActive = false;
				AppContext.logger().error(this, "unexpected update error", e);
				// The error is stored but not dispatched, so listeners are not told of it here.
				updateHandler.setErrorText("unexpected update error " + e.getMessage());
			}

		}

		/**
		 * After reset, getHandler returns null, run returns at once and toString prints null.
		 */
		public void reset() {
			WeakReference<UpdateHandlerBase<?>> myHandlerRef = handlerRef;
			if (myHandlerRef != null) myHandlerRef.clear();
			handlerRef = null;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(UpdateTask.class.getSimpleName());
			sb.append("{");
			UpdateHandlerBase<?> handler = getHandler();
			if (handler != null) {
				sb.append(handler.getModel().getDisplayName());
				sb.append(", isActive=" + handler.isUpdateActive() + ", isTerminated=" + handler.isTerminated);
			} else sb.append("null");
			return sb.append("}").toString();
		}
	}

	public String getCacheName() {
		return cacheName;
	}

	public void setCacheName(String cacheName) {
		this.cacheName = cacheName;
	}

	public boolean isOfflineIfCacheAvailable() {
		// True when either the handler's own flag or the app context's flag is set.
		return isOfflineIfCacheAvailable || getAppContext().isOfflineIfCacheAvailable();
	}

	public void setOfflineIfCacheAvailable(boolean isOfflineIfCacheAvailable) {
		this.isOfflineIfCacheAvailable = isOfflineIfCacheAvailable;
	}

	public List<IModelListener<Model>> copyModelListeners() {
		synchronized (modelListeners) {
			return new ArrayList<IModelListener<Model>>(modelListeners);
		}
	}

	protected void dispatchNoOfflineDataWarning(String details) {
		// Chooses the message by the shared store's embed mode and reports it as a failure with no
		// throwable, so it becomes the error text.
		if (!getAppContext().getSharedStore().isEmbedModeOn()) 
			dispatchFailure(String.format("Offline mode is on, but no data downloaded to cache yet for %s (%s)", getDisplayName(), details), null);
		else
			dispatchFailure(String.format("No embed data was imported for %s (%s)", getDisplayName(), getCacheName()), null);
	}

	String getDisplayName() {
		// Uses "resource" when there is no model.
		return getModel() != null ? getModel().getDisplayName() : "resource"; 
	}

}
