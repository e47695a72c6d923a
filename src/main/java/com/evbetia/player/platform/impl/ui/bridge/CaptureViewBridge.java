/*
 * Gives a container view an input capture object, so the capture can be started, stopped,
 * destroyed, resized and given a listener through the container's bridge. Each of these calls goes
 * straight to the capture, which does all the work.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import com.evbetia.player.platform.impl.ui.view.ContainerView;
import com.evbetia.player.ui.view.InputCapture;
import com.evbetia.player.ui.view.InputCaptureView;

/**
 * Input capture view wrapper
 */
public class CaptureViewBridge extends ContainerViewBridge implements InputCaptureView {

    /**
     * Every capture call is sent to this object, which the constructor sets.
     */
    InputCapture capture;

    public CaptureViewBridge(ContainerView view, InputCapture capture) {
        super(view);
        this.capture = capture;
    }

    @Override
    public void start() {
        capture.start();
    }

    @Override
    public void stop() {
        capture.stop();
    }

    @Override
    public void destroy() {
        capture.destroy();
    }

    @Override
    public void updateSize(float width, float height, float scaleX, float scaleY) {
        // The scale factors go along with the size as given, with no rounding or scaling here.
        capture.updateSize(width, height, scaleX, scaleY);
    }

    @Override
    public void setNotifyListener(InputCapture.CaptureNotifyListener listener) {
        capture.setNotifyListener(listener);
    }
}
