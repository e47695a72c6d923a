/*
 * Two callbacks: report a named event with a long value, and handle a trigger's pass result.
 */
package com.evbetia.player.ui;

import com.evbetia.player.app.event.PlaylistItemTrigger;

public interface IPlaylistPresenter {

    void reportEvent(String event, long value);
    void onEvent(PlaylistItemTrigger trigger, boolean pass);

}
