/*
 * Shows a live camera preview in a child SurfaceView and plays the camera's audio alongside it.
 * Rendering starts only when four conditions hold: the view is started, the surface reports
 * surfaceChanged, the device is open, and updateSize has supplied a size. Each of these events
 * calls startRender, so whichever arrives last starts the preview. adjustViewLayout picks a
 * preview resolution, sets the display rotation, and sizes and positions the surface to cancel the
 * parent scale and optionally keep the aspect ratio. The source string decides which camera id is
 * opened.
 */
package com.evbetia.player.platform.impl.ui.view.capture;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evbetia.player.model.graphics.GraphicsUtil;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.ui.view.InputCapture;

import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;

public class CameraCaptureView extends CaptureView {

    /**
     * On these models, a failed open of camera #0 (or of the default camera) is retried with
     * camera #1.
     */
    private static final HashSet tryCameraOneModels = new HashSet<>(Arrays.asList(
            "Realtek Kylin 32-bit OTT")
    );

    final CameraCaptureSource cameraSource;

    private final CameraAudioCapture cameraAudioCapture;
    protected SurfaceView surfaceView = null;

    /**
     * Unscaled view size and scale factors, set together by updateSize and combined in
     * adjustViewLayout.
     */
    private PointF viewSize;
    private PointF viewScale;

    protected Camera device = null;
    protected boolean isStarted;
    /**
     * True between startPreview and stopPreview; isConnected reports it.
     */
    protected boolean isPreviewStarted;
    /**
     * -1 means not yet resolved; getDeviceId fills it once and keeps it for later opens.
     */
    protected int deviceId = -1;

    /**
     * Null until surfaceChanged, and cleared again when the surface is destroyed.
     */
    SurfaceReadyData surfaceReady;

    public CameraCaptureView(InputCapture.CaptureViewParams params, Context context) {
        super(params, context);
        cameraSource = new CameraCaptureSource(params.source);

        surfaceView = new SurfaceView(getContext());
        surfaceView.getHolder().addCallback(holderCallback);

        FrameLayout.LayoutParams lp;
        lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(surfaceView, lp);
        // Stays transparent until startRender's delayed reveal, so no stale or partly set-up frame
        // is seen.
        surfaceView.setAlpha(0f); // initially invisible

        cameraAudioCapture = new CameraAudioCapture();
    }

    @Override
    public void start() {
        if (!isStarted) {
            isStarted = true;
            log.info("camera input start");
            // The device must be open before startRender, otherwise startRender skips because
            // device is null.
            openDevice();
            startRender();
            cameraAudioCapture.start();
            startChangeMonitor();
        }
    }

    @Override
    public void stop() {
        if (isStarted) {
            isStarted = false;
            log.info("camera input stop");
            // Rendering stops before the device is closed, so the preview never runs on a released
            // camera.
            stopChangeMonitor();
            stopRender();
            cameraAudioCapture.stop();
            closeDevice();
        }
    }

    @Override
    public void destroy() {
        log.debug("camera input destroy");
        closeDevice();
        cameraAudioCapture.release();
    }

    SurfaceHolder.Callback holderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            log.trace("surface created");
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            log.trace("surface changed");
            // Only the holder is kept; a new surface triggers a fresh render attempt.
            surfaceReady = new SurfaceReadyData(holder, format, width, height);
            startRender();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            log.trace("surface destroyed");
            surfaceReady = null;
            stopRender();
        }
    };

    boolean isStarted() {
        return isStarted;
    }

    private void startPreview() {
        if (device != null) {
            device.startPreview();
            isPreviewStarted = true;
        }
    }

    private void stopPreview() {
        if (device != null) {
            device.stopPreview();
        }
        isPreviewStarted = false;
    }

    boolean isConnected() {
        return isPreviewStarted;
    }

    /**
     * Any running preview is stopped first, so each call restarts the preview cleanly with the
     * current layout.
     */
    void startRender() {
        stopRender();
        // The log shows which of the preconditions were missing.
        if (!isStarted() || surfaceReady == null || device == null || viewSize == null) {
            log.trace(
                    "skip start render: " +
                            "surfaceReady:" + (surfaceReady == null) + " " +
                            "device: " + (device == null) + " " +
                            "size: " + (viewSize == null)
            );
            return;
        }
        try {
            adjustViewLayout();
            device.setPreviewDisplay(surfaceReady.holder);
            startPreview();
            // The reveal and the status report happen only while the surface is still hidden,
            // which is on the first successful start.
            if (surfaceView.getAlpha() != 1f) {

                // reveal the preview surface after a short delay, if view and device are still the same
                postDelayed(new Runnable() {
                    // Captures the current view and device, so a reveal firing after a reopen or
                    // close leaves the new state untouched.
                    SurfaceView updView = surfaceView;
                    Camera updDevice = device;

                    @Override
                    public void run() {
                        if (updView == surfaceView && updDevice == device) {
                            updView.setAlpha(1f);
                        }
                        updView = null;
                        updDevice = null;
                    }
                }, 280);

                Camera.Size size = device.getParameters().getPreviewSize();
                log.debug("start render " + size.width + "x" + size.height + " conn=" + isConnected());

                if (isConnected() && isPreviewStarted) {
                    // Reports the active preview resolution, e.g. "1280x720", in gray.
                    onStatusInfo(size.width + "x" + size.height, Color.GRAY, true);
                }
            }
        } catch (Throwable xx) {
            // Errors are reported through onError instead of being thrown to the caller.
            onError("can't start device preview", xx);
        }
    }

    void stopRender() {
        stopPreview();
    }

    void startChangeMonitor() {
    }

    void stopChangeMonitor() {
    }

    protected void reopenDevice() {
        closeDevice();
        openDevice();
    }

    /**
     * On first use the id comes from the source, or defaults to 0. Unless forced, it is clamped to
     * the available cameras: with id 3 and two cameras, a warning is raised and 1 is used. Throws
     * when no camera exists.
     */
    private int getDeviceId() throws Exception {
        if (deviceId < 0) {
            deviceId = cameraSource.deviceId;
            if (deviceId >= 0) {
                log.trace("device id from parameters #" + deviceId + (cameraSource.forceDeviceId ? " forced" : ""));
            } else {
                log.trace("using default device id #0");
                deviceId = 0;
            }
        }

        if (!cameraSource.forceDeviceId) {
            int numberOfCameras = Camera.getNumberOfCameras();
            if (numberOfCameras == 0) {
                throw new Exception("no input devices available");
            } else if (deviceId >= numberOfCameras) {
                onWarning("no source with id=" + deviceId + ", defaulting to max allowed id=" + (numberOfCameras - 1), null);
                deviceId = numberOfCameras - 1;
            }
        }

        return deviceId;
    }

    static boolean isTryCameraOneModel() {
        return tryCameraOneModels.contains(Build.MODEL);
    }

    protected void openDevice() {
        try {
            log.trace("opening device #" + (deviceId >= 0 ? deviceId : "auto"));
            // Failures here, including "no input devices available", are caught below and reported
            // through onError.
            deviceId = getDeviceId();
            if (device == null) {
                try {
                    device = Camera.open(deviceId);
                } catch (Exception e) {
                    // Applies when no id or id 0 was requested (or the resolved id is 0) on a
                    // listed model. On success, deviceId becomes 1; if #1 also fails, the original
                    // exception is rethrown.
                    if ((cameraSource.deviceId <= 0 || deviceId <= 0) && isTryCameraOneModel()) {
                        log.trace("opening device #" + deviceId + " has failed, trying to open #1 instead (triggered by model)");
                        try {
                            device = Camera.open(deviceId = 1);
                        } catch (Exception e1) {
                            log.trace("try opening device #1 has failed " + e1.getMessage());
                            throw e;
                        }
                    } else {
                        throw e;
                    }
                }
                if (device != null) {
                    log.debug("opened device #" + deviceId);
                    log.trace("supported resolutions: " + CameraUtil.getResolutionsString(device));
                } else {
                    log.debug("error opening device " + deviceId + " - no device");
                    onError("can't open device #" + deviceId + " - no device ", new Error("no device"));
                }
            } else {
                // A second open is refused, so reopenDevice must close first.
                log.error("skip open, device already opened");
            }
        } catch (Throwable xx) {
            log.debug("error opening device " + deviceId + " " + xx.getMessage());
            onError("can't open device #" + deviceId + " " + xx.getMessage(), xx);
        }
    }

    protected void closeDevice() {
        if (device != null) {
            // The preview is stopped before release so that isPreviewStarted is cleared.
            stopRender();
            device.release();
            device = null;
        }
    }

    @Override
    public void updateSize(float width, float height, float scaleX, float scaleY) {
        // A zero scale is rejected because adjustViewLayout divides by it; unchanged values are
        // skipped to avoid needless relayouts.
        if (scaleX == 0 || scaleY == 0 || (viewSize != null && viewSize.equals(width, height) && viewScale.equals(scaleX, scaleY))) {
            log.trace("skip update size, not changed");
            return;
        }
        log.trace("view size change " + width + " x " + height + " , " + scaleX + " x " + scaleY);
        viewSize = new PointF(width, height);
        viewScale = new PointF(scaleX, scaleY);
        // Without a preview, only the layout is updated. Otherwise startRender stops the preview,
        // reruns adjustViewLayout and restarts it.
        if (!isPreviewStarted) {
            adjustViewLayout();
        } else {
            startRender();
        }
    }

    static class SurfaceReadyData {
        public final SurfaceHolder holder;

        /**
         * The format and dimensions are accepted but not kept; only the holder is used.
         */
        public SurfaceReadyData(SurfaceHolder holder, int format, int width, int height) {
            this.holder = holder;
        }
    }

    /**
     * An override resolution wins over the camera's list and is truncated to whole pixels.
     */
    Point getResolution(Camera camera, int width, int height, int degrees) {
        if (overrideResolution != null) {
            Point res = new Point((int) overrideResolution.x, (int) overrideResolution.y);
            log.debug("resolution override: " + res.x + "x" + res.y);
            return res;
        } else {
            return CameraUtil.fitAvailableResolution(camera, width, height, degrees);
        }
    }

    /**
     * Sizes the surface in device pixels and then scales it back down, so the camera renders at
     * full resolution. With viewSize 640x360 and scale 2x2, the layout is 1280x720 and scale 0.5
     * from the top-left pivot, so it covers 640x360 in parent units.
     */
    private void adjustViewLayout() {
        if (viewSize == null || surfaceView == null || device == null) {
            return;
        }

        log.trace("adjustViewLayout");

        int width = (int) (viewSize.x * viewScale.x);
        int height = (int) (viewSize.y * viewScale.y);

        // apply scale via transforms
        surfaceView.setPivotX(0);
        surfaceView.setPivotY(0);
        surfaceView.setScaleX(1 / viewScale.x);
        surfaceView.setScaleY(1 / viewScale.y);

        int degrees = CameraUtil.getCameraDisplayOrientation(getContext(), deviceId, device);
        device.setDisplayOrientation(degrees);

        Point res = getResolution(device, width, height, degrees);

        Camera.Parameters parmaeters = device.getParameters();
        parmaeters.setPreviewSize(res.x, res.y);
        device.setParameters(parmaeters);

        if (keepAspectRatio) {
            // At 90 or 270 degrees the image is rotated, so width and height are swapped: 1280x720
            // gives 0.5625 instead of 1.778.
            float resAspect = (degrees == 0 || degrees == 180) ? (float) res.x / res.y : (float) res.y / res.x;
            Rect viewRect = GraphicsUtil.fitRect(width, height, resAspect);
            int fitWidth = viewRect.right - viewRect.left;
            int fitHeight = viewRect.bottom - viewRect.top;
            // The fitted offset is in scaled pixels, so it is divided by the scale to give parent
            // units.
            surfaceView.setTranslationX(viewRect.left / (viewScale.x));
            surfaceView.setTranslationY(viewRect.top / viewScale.y);
            log.trace("fit aspect ratio: " + width + "x" + height + " => " +
                    "(" + viewRect.left + "," + viewRect.top + ") " +
                    fitWidth + "x" + fitHeight + ", " +
                    "selected resolution: " + res.x + "x" + res.y + " 1:" + resAspect);
            width = fitWidth;
            height = fitHeight;
        } else {
            log.debug("scale to view: " + width + "x" + height);
        }

        surfaceView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
    }

    /**
     * Parses a source such as "2;forceId" into id 2, forced. "1" gives id 1, not forced, and a
     * null or empty source gives -1, not forced. A non-numeric id throws IllegalArgumentException.
     */
    static class CameraCaptureSource {
        final int deviceId;
        final boolean forceDeviceId;

        public CameraCaptureSource(String source) {
            String[] parts = source != null ? source.split(";") : new String[0];
            if (parts.length > 0 && !StringUtils.isEmpty(parts[0])) {
                try {
                    this.deviceId = Integer.parseInt(parts[0]);
                    // Only an exact, case-sensitive "forceId" in the second part disables clamping
                    // to the camera count.
                    this.forceDeviceId = parts.length > 1 && "forceId".equals(parts[1]);
                } catch (Exception e) {
                    throw new IllegalArgumentException("invalid source id: " + parts[0]);
                }
            } else {
                this.deviceId = -1;
                this.forceDeviceId = false;
            }
        }
    }

}
