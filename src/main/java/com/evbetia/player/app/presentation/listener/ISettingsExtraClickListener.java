/*
 * Callback that receives a row position; the view holder calls it when that row's delete button is
 * clicked.
 */
package com.evbetia.player.app.presentation.listener;

public interface ISettingsExtraClickListener {

    void onClick(int position);

}
