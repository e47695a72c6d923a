/*
 * Maps the action names found in touch widget models to the actions TouchWidget can run.
 */
package com.evbetia.player.ui.widget.touch.data;

public enum TouchWidgetActions {
    ACTION_CREATIVE("creative"),
    ACTION_SLIDESHOW_PREVIOUS("slideshowPrevious"),
    ACTION_SLIDESHOW_NEXT("slideshowNext"),
    ACTION_SLIDESHOW_PAUSE("slideshowPause"),
    ACTION_OPEN_WEB_PAGE("openWebpage"),
    ACTION_SEND_EVENT("sendEvent"),
    ACTION_OPEN_APPLICATION("openApplication");

    private final String actionName;

    TouchWidgetActions(String action) {
        this.actionName = action;
    }

    public String getActionName() {
        return actionName;
    }

    /**
     * Linear, case-sensitive scan: "slideshowNext" gives ACTION_SLIDESHOW_NEXT, while
     * "SlideshowNext", an unknown name or null gives null.
     */
    public static TouchWidgetActions getTouchWidgetActionByActionName(String actionName) {
        for (TouchWidgetActions touchWidgetAction : TouchWidgetActions.values()) {
            if (touchWidgetAction.getActionName().equals(actionName)) {
                return touchWidgetAction;
            }
        }

        return null;
    }
}
