/*
 * Adds no members; it is an IWebPageView under a separate type.
 */
package com.evbetia.player.ui.view;

public interface IWebVideoPageView extends IWebPageView {
}
