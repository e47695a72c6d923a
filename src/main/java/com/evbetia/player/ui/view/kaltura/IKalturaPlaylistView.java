/*
 * Extends IView with start, stop and destroy lifecycle calls for a playlist view.
 */
package com.evbetia.player.ui.view.kaltura;

import com.evbetia.player.ui.view.IView;

public interface IKalturaPlaylistView extends IView {
    void start();
    void stop();
    void destroy();
}
