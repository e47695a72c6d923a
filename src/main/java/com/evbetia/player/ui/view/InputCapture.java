package com.evbetia.player.ui.view;

import com.evbetia.player.ui.graphics.PointF;

public interface InputCapture {


    /**
     * Status comes as message and id; warnings and errors also carry a Throwable.
     */
    interface CaptureNotifyListener {
        void onStatusInfo(String msg, int id);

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
     * Position first, then size, all as floats.
     */
    void updateSize(float x, float y, float width, float height);

    void start();

    void stop();

    void destroy();

    void setNotifyListener(CaptureNotifyListener listener);
}
