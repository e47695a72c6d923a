/*
 * Base for widgets that hold a list of child widgets plus an optional ModelElement, and fans each
 * lifecycle and loading call out across them. Most methods run the inherited behaviour on the
 * container first, then on each child in list order, then on the models element. Download retry
 * and the loaded checks combine the children's state with the models' state. A cached flag spares
 * repeated child scans once all children have finished. clone deep-copies both the children and
 * the models.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.widget.RootWidgetModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ContainerWidgetModel<Model extends ContainerWidgetModel<Model>> extends WidgetModel<Model> {

    /**
     * Optional; every method that uses it checks for null first.
     */
    private volatile ModelElement<?> models;

    /**
     * Copy-on-write list, so each loop here iterates a snapshot even if the list changes
     * meanwhile. It is volatile because initChildren swaps in a new list.
     */
    @Expose
    private volatile CopyOnWriteArrayList<WidgetModel<?>> children = new CopyOnWriteArrayList<WidgetModel<?>>();

    IUpdateHandler.ListDownloadRetry chidlrenRetry = new IUpdateHandler.ListDownloadRetry();

    public void setModels(ModelElement<?> models) {
        this.models = models;
    }

    public ModelElement<?> getModels() {
        return models;
    }

    public List<WidgetModel<?>> getChildren() {
        return children;
    }

    /**
     * Refills the existing list in place instead of replacing it, so a list previously returned by
     * getChildren shows the new children. A null argument just empties it.
     */
    public void setChildren(List<WidgetModel<?>> list) {
        if (null != list) {
            List<WidgetModel<?>> target = children;
            target.clear();
            target.addAll(list);
        } else {
            children.clear();
        }
    }

    /**
     * Unlike setChildren, this installs a new list copied from the argument, which clone relies on
     * so the copy stops sharing the original's list. A null argument gives an empty list.
     */
    protected void initChildren(List<WidgetModel<?>> list) {
        if (list == null) {
            list = Collections.emptyList();
        }

        children = new CopyOnWriteArrayList<WidgetModel<?>>(list);
    }

    public interface IChildrenVisitor <ParamType>{
        void visit(WidgetModel<?> model, ParamType param);
    }
    /**
     * Visits the children in list order, passing the same param each time; the models element is
     * not visited.
     */
    public <ParamType> void traverseChildren(IChildrenVisitor<ParamType> visitor, ParamType param) {
        for (WidgetModel<?> model : getChildren()) {
            visitor.visit(model, param);
        }
    }

    @Override
    public void init(int order) {
        // Runs only once: inherited init, then the models element, then each child with its root
        // and parent set first. A child that throws is logged and given error text, and the loop
        // moves on. If the exception has no usable message, its toString is used, so a bare
        // NullPointerException gives "Error: java.lang.NullPointerException".
        if (!isInitialized()) {
            super.init(order);
            ModelElement<?> models = getModels();
            if (models != null) {
                models.init(order);
            }

            for (WidgetModel<?> widget : getChildren()) {
                try {
                    widget.setRoot(getRoot());
                    widget.setParent(this);
                    widget.init(order);
                } catch (Exception e) {
                	logError("failed to initialize child widget",e);
                    String text = e.getMessage();
                    if(text==null||text.isEmpty()||"null".equals(text)) {
                        text = ""+e;
                    }
                    widget.setErrorText("Error: "+text);
                }
            }
        }
    }

    @Override
    public void preload(int order) {
        // Unlike init, this has no once-only guard and visits the children before the models
        // element.
        super.preload(order);
        for (WidgetModel<?> widget : getChildren()) {
            widget.setRoot(getRoot());
            widget.setParent(this);
            widget.preload(order);
        }

        ModelElement<?> models = getModels();
        if (models != null) {
            models.preload(order);
        }
    }

    @Override
    public void setup(RootWidgetModel root, ContainerWidgetModel<?> parent) {
        super.setup(root, parent);

        for (WidgetModel<?> child : getChildren()) {
            child.setup(root, this);
        }
    }

    @Override
    public void runUpdate() {
        super.runUpdate();
        for (WidgetModel<?> widget : getChildren()) {
            widget.runUpdate();
        }

        ModelElement<?> models = getModels();
        if (models != null) {
            models.runUpdate();
        }
    }

    public void activateUpdate() {
        // The active flag makes this a no-op when the container is already active, so children are
        // not activated twice through this path.
        if (!isUpdateActive()) {
            super.activateUpdate();
            for (WidgetModel<?> widget : getChildren()) {
                widget.activateUpdate();
            }

            ModelElement<?> models = getModels();
            if (models != null) {
                models.activateUpdate();
            }
        }
    }

    /**
     * The container itself is activated with the plain super.activateUpdate, while the children
     * and models receive the expired-only variant.
     */
    public void activateUpdateIfExpired() {
        if (!isUpdateActive()) {
            super.activateUpdate();
            for (WidgetModel<?> widget : getChildren()) {
                widget.activateUpdateIfExpired();
            }

            ModelElement<?> models = getModels();
            if (models != null) {
                models.activateUpdateIfExpired();
            }
        }
    }

    public void deactivateUpdate() {
        if (isUpdateActive()) {
            super.deactivateUpdate();
            for (WidgetModel<?> widget : getChildren()) {
                widget.deactivateUpdate();
            }

            ModelElement<?> models = getModels();
            if (models != null) {
                models.deactivateUpdate();
            }
        }
    }

    @Override
    public void terminate() {
        super.terminate();
        for (WidgetModel<?> widget : getChildren()) {
            widget.terminate();
        }

        ModelElement<?> models = getModels();
        if (models != null) {
            models.terminate();
        }
    }

    @Override
    public synchronized void resetFailedDownloads() {
        chidlrenRetry.resetFailedDownloads(getChildren());

        ModelElement<?> models = getModels();
        if (models != null) {
            models.resetFailedDownloads();
        }
    }

    @Override
    public synchronized boolean retryFailedDownloads() {
        boolean needRetry = chidlrenRetry.retryFailedDownloads(getChildren());
        ModelElement<?> models = getModels();

        if (models != null) {
            // The models call sits to the left of ||, so it always runs, even when the children
            // already need a retry.
            needRetry = models.retryFailedDownloads() || needRetry;
        }
        // if we need to redownload something - we would need to check again
        // what childs have completed downloading.
        if (needRetry) {
            isLoadingChildrenFinished = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean isCompletelyLoaded() {

        ModelElement<?> models = getModels();

        // All three parts must hold; with no models element, only the container and its children
        // count.
        return super.isCompletelyLoaded()
                && chidlrenRetry.isLoadChildrenComplete(getChildren())
                && (models == null || models.isCompletelyLoaded());
    }

    @Override
    public boolean isLoadingElementsFinished() {
        // An error counts as finished, so a failed container does not make its parent's scan
        // report false.
        if (hasError())
            return true;

        if (!isLoadComplete())
            return false;

        // The scan result is cached once true, and later calls skip the scan until
        // retryFailedDownloads clears the flag. Example: with three children where the second is
        // still loading, the scan stops at the second, the flag stays false, and the next call
        // scans again.
        if(!isLoadingChildrenFinished) {
            boolean loadingChildrenFinished = true;
            for (WidgetModel<?> child : getChildren()) {
                if(!child.isLoadingElementsFinished()) {
                    loadingChildrenFinished = false;
                    break;
                }
            }
            isLoadingChildrenFinished = loadingChildrenFinished;
        }

        boolean result = isLoadingChildrenFinished;

        ModelElement<?> models = getModels();
        if (models != null) {
            result = result && models.isLoadingElementsFinished();
        }

        return result;
    }

    @Override
    public void getLoadingElements(List<ModelLoadInfo> result) {
        super.getLoadingElements(result);
        for (WidgetModel<?> child : getChildren()) {
            child.getLoadingElements(result);
        }

        ModelElement<?> models = getModels();
        if (models != null) {
            models.getLoadingElements(result);
        }
    }

    @Override
    public void markAccessed() {
        super.markAccessed();
        for (WidgetModel<?> child : getChildren()) {
            child.markAccessed();
        }

        ModelElement<?> models = getModels();
        if (models != null) {
            models.markAccessed();
        }
    }

    @Override
    public Object clone() {
        // Children and models on the copy are replaced with clones of this container's own, so
        // later changes to either tree stay apart.
        ContainerWidgetModel<Model> newModel = (ContainerWidgetModel<Model>) super.clone();
        newModel.initChildren(cloneChildren());
        ModelElement<?> models = getModels();
        newModel.setModels(models == null ? null : (ModelElement<?>) models.clone());
        return newModel;
    }

    public List<WidgetModel<?>> cloneChildren() {
        List<WidgetModel<?>> children = getChildren();
        List<WidgetModel<?>> result = new ArrayList<WidgetModel<?>>(children.size());
        for (WidgetModel<?> model : children) {
            result.add((WidgetModel<?>) model.clone());
        }
        return result;
    }

    /**
     * Collects status only from the children and the models element; the container adds nothing of
     * its own here.
     */
    public void getDownloadStatus(DownloadStatusSnapshot snapshot) {
        for (WidgetModel<?> widget : getChildren()) {
            widget.getDownloadStatus(snapshot);
        }

        ModelElement<?> models = getModels();
        if (models != null) {
            models.getDownloadStatus(snapshot);
        }
    }

    @Override
    public String getCreativeSkipReason() {
        // The container's own reason wins. Otherwise the first child in list order with a non-null
        // reason supplies it, and the models element is not asked.
        String res = super.getCreativeSkipReason();
        if(res == null) {
            for (WidgetModel<?> widget: getChildren()) {
                res = widget.getCreativeSkipReason();
                if(res!=null) break;
            }
        }
        return res;
    }

}
