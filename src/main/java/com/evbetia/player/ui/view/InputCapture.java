package com.evbetia.player.ui.view;

import com.evbetia.player.ui.graphics.PointF;

public interface InputCapture {


    /**
     * Status comes as message and text colour; warnings and errors also carry a Throwable.
     */
    interface CaptureNotifyListener {
        void onStatusInfo(String msg, int color);

        void onWarning(String msg, Throwable e);

        void onError(String msg, Throwable e);
    }


    /**
     * All fields are final, so the settings stay fixed once built.
     */
    class CaptureViewParams {

        public CaptureViewParams(String source, boolean keepAspectRatio, PointF overrideResolution, boolean showDebugInfo) {
            this.source = source;
            this.keepAspectRatio = keepAspectRatio;
            this.overrideResolution = overrideResolution;
            this.showDebugInfo = showDebugInfo;
        }

        public final String source;
        public final boolean keepAspectRatio;
        public final PointF overrideResolution;
        public final boolean showDebugInfo;
    }

    /**
     * Size first, then the root scale, all as floats.
     */
    void updateSize(float width, float height, float scaleX, float scaleY);

    void start();

    void stop();

    void destroy();

    void setNotifyListener(CaptureNotifyListener listener);
}
