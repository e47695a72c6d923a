/*
 * Extends IView with the same start, stop and destroy lifecycle calls as the playlist view.
 */
package com.evbetia.player.ui.view.kaltura;

import com.evbetia.player.ui.view.IView;

public interface IKalturaView extends IView {
    void start();
    void stop();
    void destroy();
}
