/*
 * Base for widgets that show a page by URL, holding the serialized URL, reload interval and
 * video-page flag. init classifies the URL as a video page once, before the widget counts as
 * initialized, and then hands on to the common widget init.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;

public abstract class BrowserWidgetModel<Model extends WidgetModel<Model>> extends WidgetModel<Model> {
    final String[] VIDEO_PAGE_URLS = {"http://www.ustream.tv/embed/"};

    @Expose
    private String url;
    @Expose
    private int reloadInterval = 0;
    @Expose
    private boolean isVideoPage = false;

    @Override
    public void init(int order) {
        if (!isInitialized()) {
            if (url != null) {
                // A URL counts as a video page if it contains the m3u8 marker or starts with a
                // listed prefix. A null URL leaves the serialized flag unchanged.
                if (!url.contains("#type=m3u8")) {
                    for (String videoPageUrl : VIDEO_PAGE_URLS) {
                        if (url.startsWith(videoPageUrl)) {
                            isVideoPage = true;
                        }
                    }
                } else {
                    isVideoPage = true;
                }
            }
        }

        super.init(order);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getReloadInterval() {
        return reloadInterval;
    }

    public void setReloadInterval(int reloadInterval) {
        this.reloadInterval = reloadInterval;
    }

    public boolean isVideoPage() {
        return isVideoPage;
    }

    public boolean isShowDebugInfo() {
        return false;
    }
}
