/*
 * Shows a live capture feed in a platform capture view, created on an update from the model's
 * capture parameters. start, stop and destroy are forwarded to the view; start and stop check the
 * started state first, so each is passed on only once per change. A view created while the widget
 * is already started is started right away. Warnings become notifications, status lines appear
 * only when the model enables debug info, and errors are logged and shown on the view. Root scale
 * changes resize the view to the model's size times the scale.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.VideoCaptureWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.view.InputCapture;
import com.evbetia.player.ui.view.InputCaptureView;
import com.evbetia.player.ui.widget.base.IScalable;
import com.evbetia.player.ui.widget.base.IWidgetChild;
import com.evbetia.player.ui.widget.base.WidgetBase;

public class VideoCaptureWidget extends WidgetBase<VideoCaptureWidgetModel> 
  implements IScalable, IWidgetChild {

    InputCaptureView captureView;
    float width = (float)0, height = (float)0;
    /**
     * Last scale applied; starting at 1 is safe because the first call also passes through
     * isScaleInitialized.
     */
    float rootScaleX = 1.0f, rootScaleY = 1.0f;
    /**
     * Set once updateSize has run; until then every updateScale call retries, even with an
     * unchanged scale.
     */
    boolean isScaleInitialized = false;

    final InputCapture.CaptureNotifyListener notifyListener = new InputCapture.CaptureNotifyListener() {
        @Override
        public void onWarning(String message, Throwable cause) {
            showNotificationIfEnabled(message);
        }

        @Override
        public void onStatusInfo(String message, int color) {
            if (getModel().isShowDebugInfo()) {
                showDebugInfo(message, color);
            }
        }

        @Override
        public void onError(String message, Throwable cause) {
            logError(message, cause);
            // A message "Open failed" with cause message "busy" becomes "Open failed (busy)".
            setViewError(message + (cause != null ? " (" + cause.getMessage() + ")" : ""));
        }
    };

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends VideoCaptureWidgetModel> info) {
        super.updateItemView(info);
        if (captureView == null) {
            VideoCaptureWidgetModel model = getModel();
            captureView = Platform.UI.createVideoCaptureView(getPresenterView(), model.getCaptureParams());
            // The field stays null after a failed creation, so each later update tries again.
            if (captureView == null) {
                setViewError("Capture is not suppoted on this device/platform");
            } else {
                captureView.setNotifyListener(notifyListener);
                getPresenterView().addView(captureView);
                // start() skips the view while it is null, so a view created after start is
                // started here.
                if (isStarted()) {
                    captureView.start();
                }
            }
        }
    }

    @Override
    public void start() {
        if (!isStarted()) {
            super.start();
            if (captureView != null) {
                captureView.start();
            }
        }
    }

    @Override
    public void stop() {
        if (isStarted()) {
            super.stop();
            if (captureView != null) {
                captureView.stop();
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (captureView != null) {
            captureView.destroy();
        }
    }

    @Override
    public void updateScale(float scaleX, float scaleY) {
        // Recomputes only on a change or until the view is sized. Non-positive scales are ignored
        // and leave isScaleInitialized false.
        if (scaleX != rootScaleX || scaleY != rootScaleY ||
                !isScaleInitialized) {
            if (scaleX > 0 && scaleY > 0) {
                rootScaleX = scaleX;
                rootScaleY = scaleY;
                VideoCaptureWidgetModel model = getModel();
                // Without a view or model the scale is stored but the flag stays false, so a later
                // call with the same scale still reaches updateSize.
                if (captureView != null) {
                    if (model != null) {
                        captureView.updateSize(model.width, model.height, rootScaleX, rootScaleY);
                        isScaleInitialized = true;
                    }
                }
            }
        }
    }
}
