/*
 * Callbacks for playback progress: a screen starting, a playlist item starting, started and
 * completing, each given the screen, playlist and item presenters, and a playlist finishing a
 * round.
 */
package com.evbetia.player.ui;

import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.ui.item.PlaylistItemPresenter;

public interface IPlayListener {

    void onScreenStart(ScreenPresenter screenPresenter);

    void onItemStarting(ScreenPresenter screenPresenter, PlaylistPresenter itemPlaylistPresenter, PlaylistItemPresenter<? extends PlaylistItem<?>> itemPresenter);

    void onItemStarted(ScreenPresenter screenPresenter, PlaylistPresenter itemPlaylistPresenter, PlaylistItemPresenter<? extends PlaylistItem<?>> itemPresenter);

    void onItemCompleting(ScreenPresenter screenPresenter, PlaylistPresenter itemPlaylistPresenter, PlaylistItemPresenter<? extends PlaylistItem<?>> itemPresenter);

    void onPlayListRoundComplete(PlaylistPresenter playlistPresenter);
}
