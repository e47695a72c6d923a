package com.evbetia.player.platform.impl.ui.bridge;

import com.evbetia.player.platform.impl.ui.view.ContainerView;
import com.evbetia.player.ui.view.InputCapture;
import com.evbetia.player.ui.view.InputCaptureView;

/**
 * Input capture view wrapper
 */
public class CaptureViewBridge extends ContainerViewBridge implements InputCaptureView {

    InputCapture capture;

    /**
     * Every call below goes straight to this capture, so it must be non-null.
     */
    public CaptureViewBridge(ContainerView view, InputCapture capture) {
        super(view);
        this.capture = capture;
    }

    /**
     * The container view is not started, stopped or destroyed with the capture.
     */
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
    public void updateSize(float left, float top, float dx, float dy) {
        capture.updateSize(left, top, dx, dy);
    }

    @Override
    public void setNotifyListener(InputCapture.CaptureNotifyListener listener) {
        capture.setNotifyListener(listener);
    }
}
