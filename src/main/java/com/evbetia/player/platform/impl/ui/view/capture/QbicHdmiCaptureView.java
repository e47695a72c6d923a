/*
 * Adapts the camera capture view to boards with an HDMI input, reading the input state from system
 * properties. getResolution maps the resolution property code to a fixed frame size and records it
 * in lastResolution. After startChangeMonitor, detectChanges polls the properties on the view's
 * handler. On a code change it restarts rendering. While the input is active it shows the preview
 * size. While inactive it shows a blinking red message, and after repeated inactive polls it
 * reopens the device. isConnected combines the polled flag with the camera's own state.
 */
package com.evbetia.player.platform.impl.ui.view.capture;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.ui.view.InputCapture;
import com.evbetia.player.util.AndroidUtil;

import org.apache.commons.lang3.StringUtils;

public class QbicHdmiCaptureView extends CameraCaptureView {

    //  hdmi in capture layer
    String lastResolution;
    /**
     * Written by the constructor and by every detectChanges tick. It is read together with the
     * parent's state in isConnected().
     */
    boolean isConnected;

    public QbicHdmiCaptureView(final InputCapture.CaptureViewParams params, final Context context) {
        super(params, context);

        isConnected = isHdmiInActive(getHdmiInResolution());
    }

    @Override
    boolean isConnected() {
        return isConnected && super.isConnected();
    }

    @Override
    Point getResolution(Camera camera, int width, int height, int degrees) {

        final String resolution = getHdmiInResolution();
        // Stored so detectChanges can tell when the property code differs from the one the current
        // render was sized for.
        lastResolution = resolution;

        // The requested width, height and rotation are ignored. The size depends only on the
        // property code.
        if (resolution.equals("1")) {
            return new Point(1920, 1080);
        } else if (resolution.equals("2")) {
            return new Point(1280, 720);
        } else if (resolution.equals("3")) {
            return new Point(720, 480);
        }

        //  any other value falls back to 1080p
        return new Point(1920, 1080);
    }

    //  monitor change of hdmi in resolution
    final Runnable detectChanges = new Runnable() {
        // Counts consecutive inactive polls. It is only reset by the reopen branch.
        int checkResCount;

        @Override
        public void run() {

            final String newResolution = getHdmiInResolution();
            final boolean hdmiActive = isHdmiInActive(newResolution);

            // Active polls use a 2000 ms interval. Inactive polls shorten it to 400 ms so the red
            // message blinks.
            long sleepTime = 2000L;

            if (hdmiActive) {
                isConnected = true;
                if (!newResolution.equals(lastResolution)) {
                    log.trace("hdmi in resolution change");
                    onStatusInfo(null, 0, false);
                    // Cleared so that, until getResolution records the new code, later ticks still
                    // see a mismatch against the property.
                    lastResolution = null;
                    startRender();
                } else if (device != null && isPreviewStarted) {
                    final Camera.Size previewSize = device.getParameters().getPreviewSize();

                    if (isConnected()) {
                        onStatusInfo("HDMI in " + previewSize.width + "x" + previewSize.height, android.graphics.Color.GREEN, false);
                    }
                } else {
                    onStatusInfo(null, 0, false);
                }

            } else {
                isConnected = false;
                // Counts 0 to 5 each show the message, which is 6 polls about 400 ms apart. The
                // next inactive poll, with the count at 6, resets the count and reopens the
                // device.
                if (checkResCount > 5) {
                    checkResCount = 0;
                    lastResolution = null;
                    reopenDevice();
                } else {
                    if (checkResCount == 0 && log.isLogTrace()) {
                        log.trace("hdmi disconnected");
                    }
                    sleepTime = 400;
                    //  blinking marker around the disconnected message
                    final String blinkMarker = checkResCount++ % 2 == 0 ? " o " : "";
                    onStatusInfo(blinkMarker + "HDMI in is disconnected " + blinkMarker, android.graphics.Color.RED, false);
                }
            }
            // The runnable always reposts itself, so polling continues until stopChangeMonitor
            // removes it.
            postDelayed(detectChanges, sleepTime);
        }
    };

    @Override
    void startChangeMonitor() {
        postDelayed(detectChanges, 2000);
    }

    @Override
    void stopChangeMonitor() {
        removeCallbacks(detectChanges);
    }

    public String getHdmiInResolution() {
        return AndroidUtil.getSystemProperty("persist.sys.hdmiin.resolution");
    }

    public boolean isHdmiInActive(final String hdmiInResolution) {
        final String hdmiStatus = AndroidUtil.getSystemProperty("sys.hdmiin.display");    
        // The input counts as inactive when the display property is "0", the resolution code is
        // null or empty, or the code is "99".
        return !"0".equals(hdmiStatus) && !StringUtils.isEmpty(hdmiInResolution) && !"99".equals(hdmiInResolution);
    }

    /**
     * Caches the property check: null means not checked yet.
     */
    static Boolean isQbicHdmi;

    static boolean deviceMatches() {
        // The assignment inside the condition stores the result on the first call only. The
        // message is logged only when that first result is true. Later calls return the cached
        // value.
        if (isQbicHdmi == null && (isQbicHdmi = "true".equals(AndroidUtil.getSystemProperty("ro.qbic.hdmiin")))) {
            AppContext.getInstance().getLogger().info("CameraCaptureView|Qbic", "qbic capture support detected");
        }
        return isQbicHdmi;
    }


}
