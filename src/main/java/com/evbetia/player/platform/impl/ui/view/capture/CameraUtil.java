/*
 * Static helpers for the legacy Camera API: choosing a supported preview size close to a target,
 * listing supported sizes for logging, and computing the rotation that keeps the preview upright
 * on the current display.
 */
package com.evbetia.player.platform.impl.ui.view.capture;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import com.evbetia.player.app.conf.AppContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraUtil {
    /**
     * Two passes. First, among sizes whose aspect ratio is within 0.1 of the target, the one with
     * the closest height wins. If none qualifies, the size with the smallest
     * larger-of-width-and-height difference wins. For a 1280x720 target, 640x480 (1.333) is
     * skipped and 1280x720 beats 1920x1080.
     */
    public static Point fitAvailableResolution(Camera camera, int width, int height, int degrees) {

        List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();

        Camera.Size best = null;
        double targetRatio = (double) width / height;

        double minRatioDiff = Double.MAX_VALUE;
        // minRatioDiff holds the smallest height difference in the first pass; minSizeDiff serves
        // the fallback pass.
        double minSizeDiff = Double.MAX_VALUE;

        for (Camera.Size size : sizes) {

            double ratio = (double) size.width / size.height;

            if (Math.abs(ratio - targetRatio) > 0.1) {
                continue;
            }

            // Strict comparison, so among equal height differences the earliest listed size is
            // kept.
            if (Math.abs(size.height - height) < minRatioDiff) {
                best = size;
                minRatioDiff = Math.abs(size.height - height);
            }
        }

        if (best == null) {
            for (Camera.Size size : sizes) {

                float diff = (float) Math.max(
                        Math.abs(size.width - width),
                        Math.abs(size.height - height));

                if (diff < minSizeDiff) {
                    best = size;
                    minSizeDiff = diff;
                }
            }
        }

        return new Point(best.width, best.height);
    }

    public static String getResolutionsString(Camera camera) {

        List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();

        // Sorts the camera's returned list in place, largest area first.
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size o1, Camera.Size o2) {
                return (o2.width * o2.height - o1.width * o1.height);
            }
        });

        List<String> res = new ArrayList<>();
        for (Camera.Size size : sizes) {
            res.add(size.width + "x" + size.height);
        }

        // Produces text such as "[1920x1080, 1280x720]".
        return res.toString();
    }

    public static int getCameraDisplayOrientation(Context context, int cameraId, Camera camera) {

        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

        int degrees = 0;
        // Any rotation value outside the four constants leaves degrees at 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result = 0;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Front camera: sensor 270 with display 90 gives (270+90)%360 = 0, and mirroring
                // gives (360-0)%360 = 0.
                result = ((info.orientation + degrees) % 360);
                result = (360 - result) % 360;  // compensate the mirror
            } else {  // back-facing
                // Back camera: sensor 90 with display 0 gives 90; adding 360 keeps the result
                // non-negative.
                result = ((info.orientation - degrees) + 360) % 360;
            }
        } catch (Exception e) {
            // On failure, the result stays 0, meaning no rotation.
            AppContext.logger().debug(CameraUtil.class, "cant get camera orientation for #" + cameraId + " " + e.getMessage());
        }

        return result;
    }
}
