/*
 * Web page widget model whose URL is a template. On first init it expands the stored URL through
 * the template engine and serves that expansion from getUrl. A change listener then stores each
 * new expansion and dispatches an update.
 */
package com.evbetia.player.model.widget;

import com.evbetia.player.model.script.TemplateEngine;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.base.BrowserWidgetModel;
import com.evbetia.player.model.widget.base.WidgetModel;

import java.util.ArrayList;
import java.util.List;

public class WebpageWidgetModel extends BrowserWidgetModel<WebpageWidgetModel> {

    private String expandedUrl;
    private List<TemplateEngine.ITemplate> templates = new ArrayList<TemplateEngine.ITemplate>();

    TemplateEngine.ITemplateListener templateChangeListener = new TemplateChangeListener() {
        protected void onContentChange(CharSequence content) {
            expandedUrl = content.toString();
            dispatchUpdate(258);
        }
    };

    @Override
    public void init(int order) {
        super.init(order);
        // The update handler doubles as a run-once flag, so a later init finds it set and skips
        // expanding the URL again.
        if (getUpdateHandler() == null) {
            setUpdateHandler(new NotifyUpdateHandler<>(this));
            expandedUrl = evaluateTemplate(super.getUrl(), templateChangeListener, templates).toString();
        }
    }

    @Override
    public String getUrl() {
        return expandedUrl;
    }
}
