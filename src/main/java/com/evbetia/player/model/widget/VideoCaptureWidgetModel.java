/*
 * Gathers video capture settings from exposed fields and, where those are empty, from the query
 * parameters of imageUrl. At the first init it packs them into a CaptureViewParams, which
 * getCaptureParams then returns.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.view.InputCapture;
import com.evbetia.player.util.HttpUtil;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class VideoCaptureWidgetModel extends WidgetModel<VideoCaptureWidgetModel> {

    @Expose
    protected String source = "";
    @Expose
    protected int resolutionX;
    @Expose
    protected int resolutionY;
    @Expose
    protected boolean showDebugInfo;
    @Expose
    protected String imageUrl;

    InputCapture.CaptureViewParams params;

    @Override
    public void init(int order) {
        // All setup runs only on the first init. Later calls skip even super.init.
        if (!isInitialized()) {
            parseImageUrlParams();
            // The resolution is passed only when both sides are positive; otherwise it is null.
            params = new InputCapture.CaptureViewParams(
                    source,
                    keepAspectRatio,
                    (resolutionX > 0 && resolutionY > 0) ? new PointF(resolutionX, resolutionY) : null,
                    showDebugInfo);
            super.init(order);
        }
    }

    private void parseImageUrlParams() {
        if (StringUtils.isEmpty(imageUrl))
            return;

        try {
            Map<String, Object> params = HttpUtil.parseUrl(imageUrl, true).queryParameters;

            String urlSource = (String) params.get("source");
            String urlResolution = (String) params.get("res");
            String debugText = (String) params.get("showDebugInfo");

            // The URL's source is used only when the field is empty.
            if (StringUtils.isEmpty(source) && !StringUtils.isEmpty(urlSource))
                source = urlSource;

            // A "res" value such as "1920x1080" gives X 1920 and Y 1080. An empty value, "auto",
            // or an X already set leaves both fields alone. A value like "1920" with one part, or
            // a non-number, only sets an info text.
            if (resolutionX == 0 && !StringUtils.isEmpty(urlResolution) && !"auto".equals(urlResolution)) {
                String[] resolution = urlResolution.split("x");
                try {
                    if (resolution.length != 2)
                        throw new Exception("");

                    resolutionX = Integer.parseInt(resolution[0]);
                    resolutionY = Integer.parseInt(resolution[1]);
                } catch (Exception e) {
                    setInfoText("bad capture resolution: " + urlResolution);
                }
            }

            // Whenever imageUrl is non-empty and parses, this overwrites the field: it becomes
            // true only for "1", so a missing parameter makes it false.
            showDebugInfo = "1".equals(debugText);
        } catch (Exception e) {
            // Any failure while parsing the URL just sets an info text, leaving the remaining
            // fields as they were.
            setInfoText("bad parameters url " + e.getMessage());
        }
    }

    public InputCapture.CaptureViewParams getCaptureParams() {
        return params;
    }

    public boolean isShowDebugInfo() {
        return showDebugInfo;
    }
}
