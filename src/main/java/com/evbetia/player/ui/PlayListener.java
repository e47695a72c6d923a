/*
 * Counts playback events for later inspection: screen starts, item starts and completed playlist
 * rounds, each read back through a getter. The starting and completing callbacks do nothing.
 */
package com.evbetia.player.ui;

import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.ui.item.PlaylistItemPresenter;

public class PlayListener implements IPlayListener {
    int screenCount;
    int mainPlaylistRoundCount;
    int mainPlaylistItemCount;

    @Override
    public void onScreenStart(ScreenPresenter screenPresenter) {
        screenCount++;
    }

    @Override
    public void onItemStarting(ScreenPresenter screenPresenter, PlaylistPresenter itemPlaylistPresenter, PlaylistItemPresenter<? extends PlaylistItem<?>> itemPresenter) {

    }

    @Override
    public void onItemStarted(ScreenPresenter screenPresenter, PlaylistPresenter playlistPresenter, PlaylistItemPresenter<? extends PlaylistItem<?>> itemPresenter) {
        // Incremented for every started item, whichever playlist presenter reports it.
        mainPlaylistItemCount++;
    }

    @Override
    public void onItemCompleting(ScreenPresenter screenPresenter, PlaylistPresenter itemPlaylistPresenter,
                                 PlaylistItemPresenter<? extends PlaylistItem<?>> itemPresenter) {

    }

    @Override
    public void onPlayListRoundComplete(PlaylistPresenter playlistPresenter) {
        // Incremented for every completed round, from any playlist presenter.
        mainPlaylistRoundCount++;
    }

    public int getScreenCount() {
        return screenCount;
    }

    public int getMainPlaylistRoundCount() {
        return mainPlaylistRoundCount;
    }

    public int getMainPlaylistItemCount() {
        return mainPlaylistItemCount;
    }
}
