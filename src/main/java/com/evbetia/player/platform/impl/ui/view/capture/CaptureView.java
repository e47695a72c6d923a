/*
 * Base view for video input capture. The constructor copies the aspect-ratio flag and a validated
 * override resolution from the params. createCapture picks the Qbic HDMI subclass when the device
 * property matches, and otherwise the camera-based view. Subclasses report problems and status
 * through onError, onWarning and onStatusInfo, which forward to the listener registered with
 * setNotifyListener when there is one and otherwise write to the log.
 */
package com.evbetia.player.platform.impl.ui.view.capture;

import android.content.Context;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.platform.impl.ui.bridge.CaptureViewBridge;
import com.evbetia.player.platform.impl.ui.view.ContainerView;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.InputCapture;
import com.evbetia.player.ui.view.InputCaptureView;

public abstract class CaptureView extends ContainerView implements InputCapture {

    protected ObjectLogger log = new ObjectLogger(AppContext.logger(), this);

    /**
     * Null until setNotifyListener is called. While it is null, the report methods write the full
     * message and error to the log instead of forwarding.
     */
    InputCapture.CaptureNotifyListener notifyListener;

    public final boolean keepAspectRatio;
    /**
     * Either null or a resolution whose width and height are both positive. Callers can treat null
     * as "no override".
     */
    public final PointF overrideResolution;

    public CaptureView(final InputCapture.CaptureViewParams params, final Context context) {
        super(context);

        String cameraId = params.source;
        keepAspectRatio = params.keepAspectRatio;

        final PointF override = params.overrideResolution;
        // An override such as 0x1080 or -1x-1 is discarded as a whole rather than partly applied.
        if (override != null && override.x > 0 && override.y > 0) {
            overrideResolution = override;
        } else {
            overrideResolution = null;
        }
    }

    @Override
    protected IContainerView createBridge() {
        return new CaptureViewBridge(this, this);
    }

    public InputCaptureView getCaptureBridge() {
        return (InputCaptureView) super.getContainerBridge();
    }

    /**
     * Called instead of a constructor so the concrete class is chosen from the device.
     * QbicHdmiCaptureView is itself a CameraCaptureView, so both branches share the camera
     * behaviour.
     */
    public static CaptureView createCapture(final InputCapture.CaptureViewParams params, final Context context) {
        if (QbicHdmiCaptureView.deviceMatches()) {
            return new QbicHdmiCaptureView(params, context);
        } else {
            return new CameraCaptureView(params, context);
        }
    }

    /**
     * With a listener, only the message is logged and the Throwable is handed to the listener.
     * Without one, the Throwable goes to the log. Anything the listener or logger throws is
     * caught, so reporting an error never propagates a new one.
     */
    void onError(String message, final Throwable error) {

        try {
            if (notifyListener != null) {
                log.error(message);
                notifyListener.onError(message, error);
            } else {
                log.error(message, error);
            }
        } catch (Throwable e1) {
            log.error("onError error", e1);
        }
    }

    void onWarning(String message, final Throwable error) {

        try {
            if (notifyListener != null) {
                log.warning(message);
                notifyListener.onWarning(message, error);
            } else {
                log.warning(message, error);
            }
        } catch (Throwable e1) {
            log.error("onWarning error", e1);
        }
    }

    /**
     * A null message is never logged but is still forwarded, which QbicHdmiCaptureView uses to
     * clear the status. writeLog only matters when a listener exists; without one, every non-null
     * message is logged.
     */
    void onStatusInfo(final String message, final int color, boolean writeLog) {
        try {
            if (message != null && (writeLog || notifyListener == null)) {
                log.info(message);
            }
            if (notifyListener != null) {
                notifyListener.onStatusInfo(message, color);
            }
        } catch (Throwable e1) {
            log.error("onStatusInfo error", e1);
        }
    }

    @Override
    public void setNotifyListener(InputCapture.CaptureNotifyListener listener) {
        this.notifyListener = listener;
    }
}
