/*
 * Base for model elements that hands loading status, error and info text, listeners, update
 * scheduling and termination to a replaceable update handler. Queries fall back to fixed defaults
 * when no handler is set, while setters and dispatch calls go through getSetterHandler, which
 * lazily installs a notifying handler. setUpdateHandler moves error and info text, listeners, the
 * accessed flag and the terminated state from the old handler to the new one and then terminates
 * the old one. Each element also carries a sort order set by init or preload, and only init marks
 * the element initialized.
 */
package com.evbetia.player.model.base;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.base.ScaleTransform;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

public abstract class ModelElement<Model extends ModelElement<? extends Model>>  extends Loggable implements Cloneable, IUpdateHandler<Model> {
	
	/**
	 * Returned by getModelScale unless a subclass overrides it; a uniform factor of 1.
	 */
	public static ScaleTransform defaultModelScale = new ScaleTransform.UniformScaleTransform (1f);
	
	/**
	 * Local terminated state, used when no handler exists and applied to any handler installed
	 * later; read and written only under this object's lock.
	 */
	private boolean isTerminated = false;

	/**
	 * Starts at Integer.MAX_VALUE / 2, which is 1073741823, until init or preload assigns an
	 * order.
	 */
	private volatile int order = Integer.MAX_VALUE / 2;

	private volatile boolean isInitialized = false;
	
	/**
	 * Volatile so the unsynchronized getters see the latest handler; it is replaced only under the
	 * object lock, in setUpdateHandler and getSetterHandler.
	 */
	private volatile IUpdateHandler<Model> updateHandler;

	protected final IAppContext appContext;
	
	protected volatile boolean isLoadingChildrenFinished = false; 
	
	/**
	 * Remembers markAccessed so that a handler installed later can be marked as well.
	 */
	boolean isAccessed = false;
	
	public ModelElement () {
		appContext = AppContext.getInstance();
	}
	
	/**
	 * The context may be null here; getAppContext then falls back to the global instance, and
	 * dispatchNotificationIfEnabled skips the notify switch.
	 */
	public ModelElement (IAppContext appContext) {
		this.appContext = appContext;
	}

	/**
	 * Goes through setUpdateHandler, so any existing handler's texts, listeners and flags move to
	 * the new notifying handler.
	 */
	public void setNotifyUpdateHandler () {
		setUpdateHandler(new NotifyUpdateHandler<Model>((Model)this));
	}
	
	synchronized
	public void setUpdateHandler (IUpdateHandler<Model> updateHandler) {
		
		IUpdateHandler<Model> previousHandler = getUpdateHandler();
		// Setting the same handler again does nothing, so a handler is never terminated by its own
		// replacement; passing null detaches and terminates the current handler, after which
		// getters return their defaults.
		if (updateHandler != previousHandler) {
			
			if (updateHandler != null && previousHandler != null) {
				
				// Text carries over only when the new handler has none, so the incoming handler's
				// own error or info text wins.
				if (previousHandler.hasError() && !updateHandler.hasError()) {
					updateHandler.setErrorText (previousHandler.getErrorText());
				}
				
				if (previousHandler.hasInfo() && !updateHandler.hasInfo()) {
					updateHandler.setInfoText (previousHandler.getInfoText());
				}
				
				// Copies the listeners so observers of the old handler keep receiving updates from
				// the new one.
				updateHandler.addModelListeners(previousHandler.cloneModelListeners());
			}
			
			if (updateHandler != null) {
				
				if (isAccessed) {
					// carry over the accessed state
					updateHandler.markAccessed();
				}
				
				if (isTerminated) {
					// terminate incoming update handler if current state of the model is terminated
					updateHandler.terminate();
				}
			}
			
			// The new handler is published before the old one is terminated, so an unsynchronized
			// reader gets either the old or the new handler.
			this.updateHandler = updateHandler;
				
			if (previousHandler != null) {
				//detach previous update handler and terminate it
				previousHandler.terminate();
			}
		}		
	}
	
	public IUpdateHandler<Model> getUpdateHandler () {
		return this.updateHandler;
	}
	
	@Override
	public String toString() {
		// With view tracing on, all fields are dumped through reflection; otherwise it gives the
		// identity string with the display name in brackets.
		if (AppContext.logger().isViewTraceEnabled()) {
			return ToStringBuilder.reflectionToString(this);
		}
		return super.toString() + "[" + getDisplayName() + "]";
	}
	
	@Override
	public Object clone() {
		// Object.clone makes a shallow copy, so the clone shares this element's update handler and
		// app context.
		try {
			return super.clone();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public boolean isLoadComplete() {
		// Each delegating method reads the handler into a local once, so a concurrent swap can't
		// null it between the check and the call; without a handler an element counts as loaded,
		// progress and size are -1, texts are empty and flags false.
		IUpdateHandler<Model> updateHandler = getUpdateHandler();
		return updateHandler != null ? updateHandler.isLoadComplete() : true;
	}
	
	@Override
	public void resetFailedDownloads() {
		IUpdateHandler<Model> updateHandler = getUpdateHandler();
		if (updateHandler != null) {
			updateHandler.resetFailedDownloads();
		}
	}
	
	@Override
	public boolean retryFailedDownloads() {
		IUpdateHandler<Model> updateHandler = getUpdateHandler();
		return updateHandler != null ? updateHandler.retryFailedDownloads() : false;
	}
	
	@Override
	public boolean isCompletelyLoaded () {
		IUpdateHandler<Model> updateHandler = getUpdateHandler();
		return updateHandler != null ? updateHandler.isCompletelyLoaded() : true;
	}

	@Override
	public int getLoadProgress () {
		IUpdateHandler<Model> updateHandler = getUpdateHandler();
		return updateHandler != null ? updateHandler.getLoadProgress() : -1;
	}

	@Override
	public int getLoadSize() {
		// The load size is the data size that the handler reports.
		return getDataSize();
	}
	
	public int getDataSize() {
		IUpdateHandler<Model> updateHandler = getUpdateHandler();
		return updateHandler != null ? updateHandler.getLoadSize() : -1;
	}
	
	@Override
	public String getErrorText() {
		IUpdateHandler<Model> updateHandler = getUpdateHandler();
		return updateHandler != null ? updateHandler.getErrorText() : "";
	}
	
	@Override
	public boolean hasError() {
		IUpdateHandler<Model> updateHandler = getUpdateHandler();
		return updateHandler != null ? updateHandler.hasError(): false;
	}
	
	@Override
	public String getInfoText() {
		IUpdateHandler<Model> updateHandler = getUpdateHandler();
		return updateHandler != null ? updateHandler.getInfoText() : "";
	}
	
	@Override
	public boolean hasInfo() {
		IUpdateHandler<Model> updateHandler = getUpdateHandler();
		return updateHandler != null ? updateHandler.hasInfo(): false;
	}
	
	@Override
	synchronized
	public void terminate () {
		
		// Runs under the same lock as setUpdateHandler, so a handler installed earlier is
		// terminated here, and one installed afterwards is terminated by that method because the
		// flag is set.
		if (updateHandler != null) {
			updateHandler.terminate();
		}
		
		isTerminated = true;
	}

	/**
	 * alias for terminate
	 */
	public void close() {
		terminate();
	}
	
	@Override
	public void activateUpdate() {
		IUpdateHandler<Model> updateHandler = getUpdateHandler();
		if (updateHandler != null) {
			updateHandler.activateUpdate();
		}
	}

	@Override
	public void activateUpdateIfExpired() {
		IUpdateHandler<Model> updateHandler = getUpdateHandler();
		if (updateHandler != null) {
			updateHandler.activateUpdateIfExpired();
		}
	}

	@Override
	public void deactivateUpdate () {
		IUpdateHandler<Model> updateHandler = getUpdateHandler();
		if (updateHandler != null) {
			updateHandler.deactivateUpdate();
		}
	}
	
	public boolean isInitialized () {
		return this.isInitialized;
	}

	public void init (int order) {
		
		// The check keeps the string from being built when debug logging is off.
		if (isLogDebug()) {
			logDebug("init(" + order + ") " + getDisplayName());
		}
		
		this.isInitialized = true;
		this.order = order;
	}
	
	public int getOrder () {
		return this.order;
	}

	protected void setOrder (int order) {
		this.order = order;
	}
	
	@Override
	public void runUpdate() {
		IUpdateHandler<Model> updateHandler = getUpdateHandler();
		if (updateHandler != null) {
			updateHandler.runUpdate();
		}
	}
	
	/**
	 * Set the order without marking the model as initialized
	 */
	public void preload (int order) {
		
		if (isLogDebug()) {
			logDebug("preload(" + order + ") " + getDisplayName());
		}
		
		this.order = order;
	}
	
	@Override
	public void addModelListener (IModelListener<Model> modelListener) {
		IUpdateHandler<Model> updateHandler = getUpdateHandler();
		// Without a handler a single listener is not kept, whereas addModelListeners creates a
		// handler first.
		if (updateHandler != null) {
			updateHandler.addModelListener(modelListener);
		}
	}

	@Override
	public void removeModelListener (IModelListener<Model> modelListener) {
		IUpdateHandler<Model> updateHandler = getUpdateHandler();
		if (updateHandler != null) {
			updateHandler.removeModelListener(modelListener);
		}
	}
	
	@Override
	public List<IModelListener<Model>> cloneModelListeners() {
		IUpdateHandler<Model> updateHandler = getUpdateHandler();
		if (updateHandler != null) {
			return updateHandler.cloneModelListeners();
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public void addModelListeners(List<IModelListener<Model>> updateListeners) {
		getSetterHandler().addModelListeners (updateListeners);
	}
	
	synchronized 
	public IUpdateHandler<Model> getSetterHandler() {

		// Synchronized so that concurrent setters share one lazily created handler rather than
		// each installing its own.
		if (updateHandler != null) {
			return updateHandler;
		} 
	
		// The display name appears in the warning only when debug logging is on.
		if (!isLogDebug()) {	
			logWarning("no handler is set, creating notification handler");
		} else {
			logWarning("no handler is set, creating notification handler " + getDisplayName());
		}
		
		updateHandler = new NotifyUpdateHandler<Model>((Model)this);
		return updateHandler;
	}
	
	@Override
	synchronized
	public void setErrorText(String text) {
		getSetterHandler().setErrorText(text);
	}

	@Override
	synchronized
	public void setInfoText(String text) {
		getSetterHandler().setInfoText(text);
	}
	
	@Override
	synchronized
	public boolean isUpdateActive() {
		IUpdateHandler<Model> updateHandler = getUpdateHandler();
		return updateHandler != null ? updateHandler.isUpdateActive() : false;
	}
	
	@Override
	public boolean isTerminated() {
		
		IUpdateHandler<Model> updateHandler = getUpdateHandler();
		
		// Once a handler exists, its own terminated state is reported instead of the local flag.
		if (updateHandler != null) {
			return updateHandler.isTerminated();
		} else {
			synchronized (this) {
				return this.isTerminated;
			}
		}
	}
	
	@Override
	public int getUpdateInterval() {
		IUpdateHandler<Model> updateHandler = getUpdateHandler();
		return updateHandler != null ? updateHandler.getUpdateInterval() : -1;
	}

	@Override
	public void setUpdateInterval(int updateInterval) {
		getSetterHandler().setUpdateInterval(updateInterval);
	}

	@Override
	public void restartUpdateInterval(int updateInterval) {
		getSetterHandler().restartUpdateInterval(updateInterval);
	}
	
	@Override
	public void dispatchUpdate(int modelChangeFlags, Runnable statusRunnable) {
		// Every dispatch goes through getSetterHandler, so the first dispatch on an element
		// without a handler installs a notifying handler.
		getSetterHandler().dispatchUpdate(modelChangeFlags, statusRunnable);
	}
	
	@Override
	public void dispatchUpdate(int modelChangeFlags) {
		getSetterHandler().dispatchUpdate(modelChangeFlags);
	}
	
	@Override
	public void dispatchWarning (String warningText, Throwable throwable) {
		getSetterHandler().dispatchWarning(warningText, throwable);
	}
	
	@Override
	public void dispatchFailure (String errorText, Throwable throwable) {
		getSetterHandler().dispatchFailure(errorText, throwable);
	}
	
	@Override
	public void dispatchUpdate(ModelUpdateInfo<Model> updateInfo, Runnable statusRunnable) {
		getSetterHandler().dispatchUpdate(updateInfo, statusRunnable);
	}
	
	@Override
	public void dispatchUpdate(ModelUpdateInfo<Model> updateInfo) {
		getSetterHandler().dispatchUpdate(updateInfo);
	}
	
	@Override
	public void dispatchNotification(String message) {
		getSetterHandler().dispatchNotification(message);
	}
	
	public void dispatchNotificationIfEnabled(String message) {
		if (appContext == null || isNotifyOn()) { // always dispatched without an app context
			dispatchNotification(message);
		}
	}
	
	public boolean isNotifyOn() {
		return getAppContext().getSharedStore().isNotifyOn();
	}
	
	public IAppContext getAppContext() {
		return appContext != null ? appContext : AppContext.getInstance();
	}
	
	public String getDisplayName() {
		// Removes Widget, Model and Item anywhere in the simple class name: ClockWidget gives
		// "Clock", and ModelItemList gives "List".
		return getClass().getSimpleName().replaceAll("(Widget|Model|Item)", "");
	}
	
	public boolean isLoadingElementsFinished() {
		// Loading counts as finished on failure as well, so callers waiting for loading also stop
		// on errors.
		return isLoadComplete() || hasError();
	}
	
	/**
	 * Return list of loading items as subset of current model.   
	 * <br/>
	 * By default return current model.
	 * 
	 * @param loadingElements - list to collect loading items (according to model structure)
	 */
	public void getLoadingElements(List<ModelLoadInfo> loadingElements) {
		
		// Elements without a handler add nothing to the list.
		if (getUpdateHandler() != null) {
			ModelLoadInfo loadInfo = new ModelLoadInfo(this);
			loadingElements.add(loadInfo);
		}
	}
	
	@Override
	synchronized public void markAccessed () {
		IUpdateHandler<Model> updateHandler = getUpdateHandler();
		if (updateHandler != null) {
			updateHandler.markAccessed();
		}
		// Kept locally as well, so that setUpdateHandler can mark a later handler as accessed.
		isAccessed = true;
	}
	
	/**
	 * Get model scale
	 */
	public ScaleTransform getModelScale () {
		return defaultModelScale;
	}
	
	/**
	 * Collect download status; does nothing by default
	 */
	public void getDownloadStatus (DownloadStatusSnapshot downloadStatus) {
	}
}
