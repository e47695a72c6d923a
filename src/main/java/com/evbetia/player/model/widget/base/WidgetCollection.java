/*
 * Keeps an ordered list of widget models, feeds it to a ListWidgetModelIterator, and forwards
 * lifecycle calls such as init, update activation, access marking and listener registration to the
 * items. updateWidgetItems reconciles a newly received list against the current one by item id,
 * reusing live instances and terminating dropped ones. Load progress is judged against
 * satisfyLoadCompleteCount: the collection counts as loaded once that many items are done, or once
 * all of them are. Most methods that read or replace widgetItems are synchronized on the
 * collection, and each replacement of the list is also handed to the iterator.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.base.IModelListener;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.IUpdateHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;

public class WidgetCollection extends ModelElement<WidgetCollection> {
    /**
     * Threshold of finished items needed before the collection reports itself loaded. Zero or less
     * means no items are needed. The default Integer.MAX_VALUE is never reached, so every item
     * must then finish.
     */
    int satisfyLoadCompleteCount = Integer.MAX_VALUE;
    List<WidgetModel<?>> widgetItems = new ArrayList<>();
    /**
     * Ids of the last list accepted by updateWidgetItems, compared against each new list so
     * reconciliation is skipped when nothing changed; null until the first update.
     */
    List<String> itemIds;
    String labelPrefix;
    String cachePrefix;
    int order;
    IUpdateHandler.ListDownloadRetry chidlrenRetry = new IUpdateHandler.ListDownloadRetry();
    ListWidgetModelIterator iterator;

    public WidgetCollection(String labelPrefix, String cachePrefix, int order, int defaultDuration) {
        this.labelPrefix = labelPrefix;
        this.cachePrefix = cachePrefix;
        this.order = order;
        initIterator(defaultDuration);
    }

    /**
     * Called from the constructor, so an override runs before the subclass's own fields are
     * initialised.
     */
    protected void initIterator(int defaultDuration) {
        iterator = new ListWidgetModelIterator(defaultDuration);
    }

    public void setSatisfyLoadCompleteCount(int satisfyLoadCompleteCount) {
        this.satisfyLoadCompleteCount = satisfyLoadCompleteCount;
    }

    public int getSatisfyLoadCompleteCount() {
        return satisfyLoadCompleteCount;
    }

    public IWidgetModelIterator getIterator() {
        return iterator;
    }

    public synchronized void updateWidgetItems(List<? extends WidgetModel<?>> src, boolean allowReuse) {
        // The ids are built first, in source order, so that one list serves both for comparison
        // with itemIds and for storing.
        List<String> ids = new ArrayList<>();
        for (WidgetModel<?> item : src) {
            ids.add(getItemId(item));
        }

        // Without reuse the incoming items replace the list as they are, with no init call and no
        // termination of the previous items. With reuse, the branch below runs only when the id
        // sequence differs from the previous one, even if the instances differ. ObjectUtils.equals
        // also handles the null itemIds of the first call, which never equals the new list.
        if (!allowReuse) {
            itemIds = ids;
            List<WidgetModel<?>> items = new ArrayList<>();
            for (WidgetModel<?> item : src) {
                items.add(item);
            }
            widgetItems = items;
            iterator.setItems(widgetItems, -1);
        } else if (!ObjectUtils.equals(itemIds, ids)) {
            if (isLogTrace()) {
                logTrace("received " + ids.size() + " items ");
            }
            itemIds = ids;
            List<WidgetModel<?>> items = new ArrayList<>();

            if (widgetItems.isEmpty()) {
                if (ids.isEmpty()) {
                    if (isLogTrace()) {
                        logTrace("item list is empty");
                    }
                } else {
                    if (isLogTrace()) {
                        logTrace("no previous items, adding");
                    }
                    for (WidgetModel<?> item : src) {
                        items.add(item);
                        item.init(getOrder());
                    }
                }
            } else {
                // Example: current [A, B] and incoming [B, C] keep the existing B instance, init
                // the new C, terminate A, and log "1 new urls, 1 old urls".
                int newUrlCount = 0;
                Map<String, WidgetModel<?>> oldItems = new HashMap<>(widgetItems.size());
                for (WidgetModel<?> item : widgetItems) {
                    // When two current items share an id, the later one stays in the map and the
                    // earlier one is shut down here.
                    WidgetModel<?> replaced = oldItems.put(getItemId(item), item);
                    if (replaced != null && replaced != item) {
                        replaced.deactivateUpdate();
                        replaced.terminate();
                    }
                }

                for (WidgetModel<?> item : src) {
                    // Removing instead of getting means a duplicate id in the incoming list reuses
                    // the old instance only once; the second occurrence is initialised as a new
                    // item.
                    WidgetModel<?> oldItem = oldItems.remove(getItemId(item));
                    if (oldItem != null) {
                        items.add(oldItem);
                    } else {
                        items.add(item);
                        item.init(getOrder());
                        newUrlCount++;
                    }
                }

                // Whatever is left in the map was not in the new list, so it is deactivated and
                // terminated.
                for (WidgetModel<?> oldItem : oldItems.values()) {
                    oldItem.deactivateUpdate();
                    oldItem.terminate();
                }

                if (isLogTrace()) {
                    logTrace(newUrlCount + " new urls, " + (items.size() - newUrlCount) + " old urls");
                }
            }

            widgetItems = items;
            iterator.setItems(widgetItems, -1);
        }
    }

    /**
     * Key used for reconciliation; subclasses can override it to match items by something other
     * than the model id.
     */
    protected String getItemId(WidgetModel<?> item) {
        return item.getModelId();
    }

    /**
     * Replaces the list directly, without the id bookkeeping of updateWidgetItems, and uses the
     * single-argument iterator setter.
     */
    public void setItems(List<WidgetModel<?>> items) {
        widgetItems = items;
        iterator.setItems(widgetItems);
    }

    /**
     * Returns a snapshot, so callers can iterate it while the collection's list is replaced.
     */
    public List<WidgetModel<?>> copyItems() {
        return new ArrayList<>(widgetItems);
    }

    public void addMediaItem(WidgetModel<?> item) {
        widgetItems.add(item);
    }

    @Override
    public void init(int newOrder) {
        for (WidgetModel<?> mediaItem : widgetItems) {
            mediaItem.init(newOrder);
        }
    }

    @Override
    public synchronized void activateUpdate() {
        // Items whose updates are already running are left alone.
        for (WidgetModel<?> item : widgetItems) {
            if (!item.isUpdateActive())
                item.activateUpdate();
        }
    }

    //deactivate updates of all items
    @Override
    public synchronized void deactivateUpdate() {
        for (WidgetModel<?> item : widgetItems) {
            item.deactivateUpdate();
        }
    }

    @Override
    public synchronized boolean isLoadingElementsFinished() {
        // The collection's own loading must be finished before any items are counted.
        if (super.isLoadingElementsFinished()) {
            if (satisfyLoadCompleteCount <= 0) {
                return true;
            } else {
                int completedCount = 0;
                // Counting stops as soon as the threshold is met. Example: with 4 items and
                // threshold 2, finished items at positions 0 and 2 give true. With threshold
                // MAX_VALUE and 3 of 4 finished, the result is false. An empty list gives true
                // because 0 equals the size.
                for (int i = 0; i < widgetItems.size(); i++) {
                    if (widgetItems.get(i).isLoadingElementsFinished()) {
                        ++completedCount;
                        if (completedCount >= satisfyLoadCompleteCount) {
                            break;
                        }
                    }
                }
                return (completedCount == widgetItems.size()) || (completedCount >= satisfyLoadCompleteCount);
            }
        } else return false;
    }

    @Override
    public synchronized void resetFailedDownloads() {
        chidlrenRetry.resetFailedDownloads(widgetItems);
    }

    @Override
    public synchronized boolean retryFailedDownloads() {
        return chidlrenRetry.retryFailedDownloads(widgetItems);
    }

    @Override
    public synchronized boolean isCompletelyLoaded() {
        if (super.isCompletelyLoaded()) {
            if (satisfyLoadCompleteCount <= 0) {
                return true;
            } else {
                // Same counting as isLoadingElementsFinished, but based on isCompletelyLoaded of
                // each item.
                int completedCount = 0;
                for (WidgetModel<?> item : widgetItems) {
                    if (item.isCompletelyLoaded()) {
                        completedCount++;
                    }
                    if (completedCount >= satisfyLoadCompleteCount) {
                        break;
                    }
                }
                return (completedCount >= satisfyLoadCompleteCount) || (completedCount == widgetItems.size());
            }
        } else return false;
    }

    public void runItemsUpdate() {
        for (WidgetModel<?> item : widgetItems) {
            item.runUpdate();
        }
    }

    //runs through widget collection, until we have load complete count of other elements
    @Override
    public synchronized void getLoadingElements(List<ModelLoadInfo> list) {
        // With a zero threshold no item is reported as loading. A negative threshold is smaller
        // than any list size, so it falls into the next branch, where remainingCount is negative
        // and nothing is reported either.
        if (satisfyLoadCompleteCount == 0) {
            //do nothing
        } else if (satisfyLoadCompleteCount < widgetItems.size()) {
            //report only as many unfinished items as are still missing to reach the satisfy count
            int countLoading = 0;
            for (WidgetModel<?> mediaItem : widgetItems) {
                if (mediaItem.isLoadingElementsFinished()) {
                    ++countLoading;
                }
            }
            // Example: with 5 items, threshold 3 and one finished item, remainingCount is 2, so
            // the first two unfinished items are added.
            int remainingCount = satisfyLoadCompleteCount - countLoading;
            if (remainingCount <= 0) {
                //do nothing
            } else {
                for (WidgetModel<?> mediaItem : widgetItems) {
                    if (!mediaItem.isLoadingElementsFinished()) {
                        list.add(new ModelLoadInfo(mediaItem));
                        --remainingCount;

                        if (remainingCount <= 0)
                            break;
                    }
                }
            }
        } else {
            // When the threshold covers the whole list, every item not yet load-complete is
            // reported, using isLoadComplete instead of isLoadingElementsFinished.
            for (WidgetModel<?> mediaItem : widgetItems) {
                if (!mediaItem.isLoadComplete()) {
                    list.add(new ModelLoadInfo(mediaItem));
                }
            }
        }
    }

    @Override
    public void markAccessed() {
        super.markAccessed();
        if (widgetItems != null && !widgetItems.isEmpty()) {
            for (WidgetModel<?> mediaItem : widgetItems) {
                mediaItem.markAccessed();
            }
        }
    }

    /**
     * Registers the listener only on the items present now; items added later are not registered
     * by this call.
     */
    public void addItemsModelListener(IModelListener<? extends ModelElement<?>> listener) {
        if (widgetItems != null && !widgetItems.isEmpty()) {
            for (ModelElement mediaItem : widgetItems) {
                mediaItem.addModelListener(listener);
            }
        }
    }

    public void removeItemsModelListener(IModelListener<? extends ModelElement<?>> listener) {
        if (widgetItems != null && !widgetItems.isEmpty()) {
            for (ModelElement mediaItem : widgetItems) {
                mediaItem.removeModelListener(listener);
            }
        }
    }

    public String getLabelPrefix() {
        return labelPrefix;
    }

    public String getCachePrefix() {
        return cachePrefix;
    }
}
