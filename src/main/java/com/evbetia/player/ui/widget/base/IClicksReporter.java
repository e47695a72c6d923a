/*
 * Callback that passes a single touch event on as a click report.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.ui.view.IView;

public interface IClicksReporter {
    void reportClick(IView.TouchEvent te);
}
