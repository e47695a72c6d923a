/*
 * Life-cycle controls of a view that hosts a renderer.
 */
package com.evbetia.player.platform.impl.ui.view.render;

public interface IRendererView {

    void terminate();

    void resume();

    void pause();

}
