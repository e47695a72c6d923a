/*
 * Combines IView with InputCapture and adds no members of its own.
 */
package com.evbetia.player.ui.view;

public interface InputCaptureView extends IView, InputCapture {
}
