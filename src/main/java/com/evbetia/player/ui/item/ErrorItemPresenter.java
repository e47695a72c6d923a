/*
 * Presents an item that failed, turning whatever update it gets into an ErrorItem before the base
 * presenter handles it.
 */
package com.evbetia.player.ui.item;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.item.ErrorItem;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.ui.PlaylistPresenter;

public class ErrorItemPresenter extends PlaylistItemPresenter<ErrorItem>
{
    /**
     * Fallback message used when the error item carries no error; it stays null with the
     * one-argument constructor.
     */
    String displayError = null;

    public ErrorItemPresenter(PlaylistPresenter playlistPresenter) { super(playlistPresenter); };

    public ErrorItemPresenter(PlaylistPresenter playlistPresenter, String displayError) {
        super(playlistPresenter);
        this.displayError = displayError;
    }

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends ErrorItem> update) {
        // nothing to update
    }

    @Override
    public void update(ModelUpdateInfo<? extends ErrorItem> update) {
        // A PlaylistItem keeps its creative key and error text; any other source uses its class
        // simple name as the key, with error text such as "PhotoItem: unknown item type".
        if(!(update.getRawSource() instanceof ErrorItem)) {
            if(update.getRawSource() instanceof PlaylistItem) {
                PlaylistItem item = (PlaylistItem) update.getRawSource();
                ErrorItem errorItem = new ErrorItem(item.getCreativeKey(), item.getErrorText());
                update = new ModelUpdateInfo<>(65537, errorItem);
            } else {
                ErrorItem errorItem = new ErrorItem(update.getRawSource().getClass().getSimpleName(), update.getRawSource().getClass().getSimpleName() + ": unknown item type");
                update = new ModelUpdateInfo<>(65537, errorItem);
            }
        }
        // The fallback message is applied only when the item has no error of its own.
        if(!update.getSource().hasError()) {
            update.getSource().setErrorText(displayError);
        }
        super.update(update);
    }
}
