/*
 * Plays the model's media collection as a slideshow and swaps in a freshly loaded list without
 * interrupting the one on screen. The first update builds and starts the current iterator. Later
 * updates stage a pending iterator, which assignNextItem adopts once the current one is on its
 * last item and the pending one has finished loading. With auto-adjust duration on, lists do not
 * loop, and at the end of the list the widget asks its parent to switch slides, reporting an
 * unbounded duration until that hand-off succeeds.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.ListWidgetModelIterator;
import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.ftp.FtpMedia;
import com.evbetia.player.model.widget.ftp.FtpWidgetModel;
import com.evbetia.player.ui.widget.base.ImageWidgetBase;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;
import com.evbetia.player.ui.widget.base.VideoWidgetBase;

public class FtpWidget extends SlideshowWidgetBase<FtpWidgetModel> {

    /**
     * Video item widget; the factory maps FtpMedia.FtpVideo to it.
     */
    public static class FtpVideoWidget extends VideoWidgetBase<FtpMedia> {
    }

    /**
     * Image item widget; the factory maps FtpMedia.FtpImage to it.
     */
    public static class FtpImageWidget extends ImageWidgetBase<FtpMedia> {
    }

    /**
     * Iterator currently driving the slideshow.
     */
    ListWidgetModelIterator currentItems;
    /**
     * Staged iterator from the latest update, held until the current list reaches its last item.
     */
    ListWidgetModelIterator pendingItems;

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends FtpWidgetModel> update) {
        if (update.hasUpdate()) {
            FtpWidgetModel model = getModel();
            WebMediaCollection source = model != null ? model.getMedia() : null;
            if (source != null) {
                if (currentItems != null) {
                    pendingItems = new ListWidgetModelIterator(source.getListIterator());
                    // Reset so the staged list starts from its first item when swapped in.
                    pendingItems.resetIndex();
                    // Looping is on only when auto-adjust is off, so with auto-adjust the list
                    // ends after its last item.
                    pendingItems.setLoopEnabled(!model.isAutoAdjustCreativeDuration());
                } else {
                    currentItems = new ListWidgetModelIterator(source.getListIterator());
                    currentItems.setLoopEnabled(!model.isAutoAdjustCreativeDuration());
                    // The first list starts the slideshow directly at index 0.
                    init(currentItems, !model.isAutoAdjustCreativeDuration(), 0);
                }
                approximateDuration();
            }
        }
        super.updateItemView(update);
    }

    @Override
    protected boolean skipIncompleteSlides() {
        return appContext.getSharedStore().isSkipSlideshowIncompleteSlides();
    }

    @Override
    protected boolean assignNextItem(boolean nextOrPrev) {
        // The swap waits for both the end of the current list and a fully loaded pending list, so
        // the current list always reaches its last item before being replaced.
        if (pendingItems != null && itemIterator.isLastItem() && pendingItems.isLoadingFinished()) {
            itemIterator = currentItems = pendingItems;
            pendingItems = null;
            approximateDuration();
        }

        if (itemIterator.isLastItem() && getModel().isAutoAdjustCreativeDuration()) {

            // The hand-off happens only under a parent presenter. isFinished becomes true only if
            // the parent actually switched, and false is returned either way so this widget does
            // not advance. Without a parent, the base class advances as usual.
            if (getRoot().getParentPresenter() != null) {
                if (getParent().switchToNextSlide()) {
                    isFinished = true;
                }
                return false;
            }

        }

        return super.assignNextItem(nextOrPrev);
    }

    private void approximateDuration() {
    }

    boolean isFinished = false;

    /**
     * With auto-adjust on, stays unbounded until the parent switch succeeds, then reports 0.
     */
    @Override
    public long getAutoDuration() {
        return !isFinished && getModel().isAutoAdjustCreativeDuration() ? Long.MAX_VALUE : 0;
    }

    @Override
    public void destroy() {
        // deactivateOnStop does nothing here, so destroy is where deactivateUpdate is called.
        deactivateUpdate();
        super.destroy();
    }

    @Override
    public void start() {
        super.start();
    }

    @Override
    protected void deactivateOnStop() {
        // do nothing
    }

}
