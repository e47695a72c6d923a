/*
 * Poll widget that adds an activity ID, read from JSON, to the browser widget base.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.widget.base.BrowserWidgetModel;

import org.apache.commons.lang.StringUtils;

public class PollWidgetModel extends BrowserWidgetModel<PollWidgetModel> {

    @Expose
    private String activityID;

    /**
     * True only for a non-empty ID other than the literal "unassigned"; null, "" and "unassigned"
     * all give false.
     */
    public boolean hasActivityId() {
        return !StringUtils.isEmpty(activityID) && !"unassigned".equals(activityID);
    }

    public String getActivityID() {
        return activityID;
    }

    public void setActivityID(String activityID) {
        this.activityID = activityID;
    }
}
