/*
 * Widget that holds a list of child model elements and repeats its own lifecycle calls on each of
 * them, mostly after running its own part: init, preload, update activation, termination, access
 * marking, load queries and download status. Retrying failed child downloads and checking child
 * completeness go through a ListDownloadRetry, and clone makes a copy with its own cloned
 * children.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.IUpdateHandler;

import java.util.ArrayList;
import java.util.List;

public abstract class WrapperWidgetModel<Model extends WrapperWidgetModel<Model>> extends WidgetModel<Model> {
    @Expose
    public List<ModelElement<?>> children = new ArrayList<>();
    IUpdateHandler.ListDownloadRetry chidlrenRetry = new IUpdateHandler.ListDownloadRetry();

    public List<ModelElement<?>> getChildren() {
        return children;
    }

    public static interface IChildrenVisitor<ParamType> {
        void visit(ModelElement<?> child, ParamType param);
    }

    public <ParamType> void traverseChildren(IChildrenVisitor<ParamType> visitor, ParamType param) {
        for (ModelElement<?> child : getChildren()) {
            visitor.visit(child, param);
        }
    }

    @Override
    public void init(int order) {
        // Runs once; a second call on an initialised wrapper does not reach the children.
        if (!isInitialized()) {
            super.init(order);
            for (ModelElement<?> child : getChildren()) {
                // Each child is initialised in its own try, so a failing child is marked with an
                // error text and the rest still initialise.
                try {
                    child.init(order);
                } catch (Exception e) {
                    logError("failed to initialize child widget", e);
                    String message = e.getMessage();
                    // A blank or "null" message is replaced by the exception's toString, for
                    // example "Error: java.lang.NullPointerException" for a null-pointer failure
                    // without a message.
                    if(message == null || message.isEmpty() || "null".equals(message))
                        message = e + "";
                    child.setErrorText("Error: "+message);
                }
            }
        }
    }

    @Override
    public void preload(int order) {
        super.preload(order);
        setRoot(getRoot());
        for (ModelElement<?> child : getChildren()) {
            child.preload(order);
        }
    }

    @Override
    public void runUpdate() {
        super.runUpdate();
        for (ModelElement<?> child : getChildren()) {
            child.runUpdate();
        }
    }

    @Override
    public void activateUpdate() {
        // Children are activated only when the wrapper itself goes from inactive to active.
        if (!isUpdateActive()) {
            super.activateUpdate();
            for (ModelElement<?> child : getChildren()) {
                child.activateUpdate();
            }
        }
    }

    @Override
    public void activateUpdateIfExpired() {
        if (!isUpdateActive()) {
            // The wrapper itself is activated without an expiry check, while each child decides by
            // its own expiry.
            super.activateUpdate();
            for (ModelElement<?> child : getChildren()) {
                child.activateUpdateIfExpired();
            }
        }
    }

    @Override
    public void deactivateUpdate() {
        // Children are only deactivated when the wrapper was active.
        if (isUpdateActive()) {
            super.deactivateUpdate();
            for (ModelElement<?> child : getChildren()) {
                child.deactivateUpdate();
            }
        }
    }

    @Override
    public void terminate() {
        super.terminate();
        for (ModelElement<?> child : getChildren()) {
            child.terminate();
        }
    }

    @Override
    public synchronized void resetFailedDownloads() {
        chidlrenRetry.resetFailedDownloads(getChildren());
    }

    @Override
    public synchronized boolean retryFailedDownloads() {
        if (chidlrenRetry.retryFailedDownloads(getChildren())) {
            // A successful retry clears the cached finished flag, so the next
            // isLoadingElementsFinished call scans the children again.
            isLoadingChildrenFinished = false;
            return true;
        } else return false;
    }

    @Override
    public boolean isCompletelyLoaded() {
        return super.isCompletelyLoaded() && chidlrenRetry.isLoadChildrenComplete(getChildren());
    }

    @Override
    public boolean isLoadingElementsFinished() {
        // A wrapper with an error counts as finished so it does not hold up loading. Once all
        // children are found finished, the result is cached and they are not scanned again.
        if (hasError()) {
            return true;
        } else if (!isLoadComplete()) {
            return false;
        } else if (!isLoadingChildrenFinished) {
            boolean isComplete = true;
            for (ModelElement<?> child : getChildren()) {
                if (!child.isLoadingElementsFinished()) {
                    isComplete = false;
                    break;
                }
            }
            isLoadingChildrenFinished = isComplete;
        }
        return isLoadingChildrenFinished;
    }

    @Override
    public void getLoadingElements(List<ModelLoadInfo> list) {
        super.getLoadingElements(list);
        for (ModelElement<?> child : getChildren()) {
            child.getLoadingElements(list);
        }
    }

    @Override
    public void markAccessed() {
        super.markAccessed();
        for (ModelElement<?> child : getChildren()) {
            child.markAccessed();
        }
    }

    @Override
    public Object clone() {
        // super.clone copies fields shallowly, so the children list is replaced by per-child
        // clones to keep the copy from sharing children.
        WrapperWidgetModel<?> clone = (WrapperWidgetModel<?>) super.clone();
        clone.children = cloneChildren();
        return clone;
    }

    public List<ModelElement<?>> cloneChildren() {
        List<ModelElement<?>> children = getChildren();
        List<ModelElement<?>> clones = new ArrayList<>(children.size());
        for (ModelElement<?> child : children) {
            clones.add((ModelElement<?>) child.clone());
        }
        return clones;
    }

    @Override
    public void getDownloadStatus(DownloadStatusSnapshot target) {
        // Only the children report status; nothing is added for the wrapper itself.
        if (children != null && !children.isEmpty()) {
            for (ModelElement<?> child : children) {
                child.getDownloadStatus(target);
            }
        }
    }

    public void removeChildren() {
        // Children are terminated before the list is emptied.
        if (children != null && !children.isEmpty()) {
            for (ModelElement<?> child: children) {
                child.terminate();
            }
        }

        children.clear();
    }
}
