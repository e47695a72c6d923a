/*
 * Forms a tree of model elements. Each lifecycle call on a collection first runs the element's own
 * behaviour through super, then forwards the call to every child that the subclass returns from
 * getModelChildren. Children present before init are initialized inside init, and children added
 * later are initialized on the spot with the collection's order. Update activation and
 * deactivation are gated on isUpdateActive, so repeated calls do not walk the tree again. Load
 * progress combines the element's own state with its children's, and a finished result stays
 * cached until a retry of failed downloads clears it.
 */
package com.evbetia.player.model.collection;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.IUpdateHandler;

import java.util.ArrayList;
import java.util.List;

public abstract class ModelCollection<Model extends ModelCollection<Model>> extends ModelElement<Model> {
	
	protected String displayName = null;
	protected ModelElement<?> parent;
	/**
	 * When false, terminateModelChildren leaves removed children running; terminateModelChild and
	 * terminate do not consult this flag.
	 */
	private boolean terminateChildren = true;
	
	public ModelCollection() {}
	public ModelCollection(String displayName) {this.displayName = displayName;}
	public ModelCollection(ModelElement<?> parent, String displayName) {
		this.displayName = displayName;
		this.parent = parent;
	}	
	public ModelCollection(IAppContext appContext) {
		super(appContext);
	}	
	
	@Override
	public String getDisplayName() {
		// Falls back to the base element's name when no display name was passed to a constructor.
		return displayName != null ? displayName : super.getDisplayName();
	}

	public boolean isTerminateChildren() {
        return terminateChildren;
    }

    public void setTerminateChildren(boolean terminateChildren) {
        this.terminateChildren = terminateChildren;
    }

    public abstract Iterable<? extends ModelElement<?>> getModelChildren();
	
	/**
	 * Nothing happens before this collection is initialized, because init later walks all children
	 * anyway; after that, each child is initialized with this collection's order.
	 */
	protected void initModelChildren(Iterable<ModelElement<?>> children) {
		if (isInitialized()) {
			for (ModelElement<?> child : children) {
				initModelChild(child);
			}
		}
	}
	
	protected void initModelChild(ModelElement<?> child) {
		// The child check stops a shared or already running child from being initialized a second
		// time.
		if (isInitialized() && !child.isInitialized()) {
			child.init(getOrder());
		}
	}
	
	/**
	 * Null entries are skipped here and in terminateModelChild.
	 */
	protected void terminateModelChildren(Iterable<ModelElement<?>> children) {
		if (isTerminateChildren()) {
			for (ModelElement<?> child : children) {
				if (child != null) {
					child.terminate();
				}
			}
		}
	}
	
	protected void terminateModelChild(ModelElement<?> child) {
		if (child != null) {
			child.terminate();
		}
	}
	
	@Override
	public void init(int order) { 
		// The guard makes init a no-op after the first call, and the try/catch keeps a failing
		// child from stopping its siblings' initialization.
		if (!isInitialized()) {
			super.init(order);
			
			for (ModelElement<?> child : getModelChildren()) {
				try {
					child.init(order);
				} catch (Exception e) {
					logError("failed to initialize child model", e);
					String message = e.getMessage();
					// When the exception has no usable message, its toString is shown instead, so
					// a NullPointerException with a null message is reported as "Error:
					// java.lang.NullPointerException".
					if (message == null || message.isEmpty() || "null".equals(message)) {
						message = "" + e;
					}
					child.setErrorText("Error: " + message);
				}
			}
		}
	}
	
	@Override
	public void preload(int order) {
		super.preload(order);
		
		for (final ModelElement<?> child : getModelChildren()) {
			child.preload(order);
		}
	}
	
	@Override
	public void runUpdate() {
		super.runUpdate();
		
		for (final ModelElement<?> child : getModelChildren()) {
			child.runUpdate();
		}
	}
	
	@Override
	public void activateUpdate() {
		// Only an inactive collection propagates activation, so a second call does nothing for the
		// whole subtree; the same gating applies to the expiry variant and to deactivation.
		if (!isUpdateActive()) {
			super.activateUpdate();
			
			for (ModelElement<?> child : getModelChildren()) {
				child.activateUpdate();
			}
		}
	}
	
	@Override
	public void activateUpdateIfExpired() {
		if (!isUpdateActive()) {
			super.activateUpdateIfExpired();
			
			for (ModelElement<?> child : getModelChildren()) {
				child.activateUpdateIfExpired();
			}
		}
	}
	
	@Override
	public void deactivateUpdate() {
		if (isUpdateActive()) {
			super.deactivateUpdate();
			
			for (ModelElement<?> child : getModelChildren()) {
				child.deactivateUpdate();
			}
		}
	}
	
	@Override
	public void terminate() {
		super.terminate();
		
		for (ModelElement<?> child : getModelChildren()) {
			child.terminate();
		}
	}
	
	IUpdateHandler.ListDownloadRetry chidlrenRetry = new IUpdateHandler.ListDownloadRetry();
	
	@Override
	public synchronized void resetFailedDownloads() {
		chidlrenRetry.resetFailedDownloads(getModelChildren());
	}
	
	@Override
	public synchronized boolean retryFailedDownloads() {
		if (chidlrenRetry.retryFailedDownloads(getModelChildren())) {
			// A retry restarts child loading, so the cached finished flag is cleared; without
			// this, isLoadingElementsFinished would keep reporting true.
			isLoadingChildrenFinished = false;
			
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isCompletelyLoaded() {
		return super.isCompletelyLoaded() && chidlrenRetry.isLoadChildrenComplete(getModelChildren());
	}
	
	@Override
	public boolean isLoadingElementsFinished() {
		// An element with an error reports finished regardless of its children.
		if (hasError()) {
			return true;
		}
		
		if (!isLoadComplete()) {
			return false;
		}
		
		// Only a true result sticks. Once every child has finished, later calls skip the walk
		// until retryFailedDownloads clears the flag, while a false result is recomputed on each
		// call.
		if (!isLoadingChildrenFinished) {
			boolean isAllItemsFinished = true;
			for (ModelElement<?> child : getModelChildren()) {
				if (!child.isLoadingElementsFinished()) {
					isAllItemsFinished = false;
					break;
				}
			}
			
			isLoadingChildrenFinished = isAllItemsFinished;
		}
		
		return isLoadingChildrenFinished;
	}
	
	@Override
	public void getLoadingElements(List<ModelLoadInfo> info) {
		super.getLoadingElements(info);
		
		for (final ModelElement<?> child : getModelChildren()) {
			child.getLoadingElements(info);
		}
	}
	
	@Override
	public void markAccessed() {
		super.markAccessed();
		
		for (final ModelElement<?> child : getModelChildren()) {
			child.markAccessed();
		}
	}
	
	public List<ModelElement<?>> cloneChildren() {
		final Iterable<? extends ModelElement<?>> children = getModelChildren();
		final List<ModelElement<?>> newChildren = new ArrayList<>();
		for (final ModelElement<?> child : children) {
			// The returned ArrayList is new and separate from the live children and holds each
			// child's clone.
			newChildren.add((ModelElement<?>) child.clone());
		}
		return newChildren;
	}
	
	@Override
	public void getDownloadStatus(DownloadStatusSnapshot downloadStatus) {
		// Status is gathered from the children only; nothing is added for this element itself.
		for (final ModelElement<?> child : getModelChildren()) {
			child.getDownloadStatus(downloadStatus);
		}
	}
}
