/*
 * Data holder read through Gson @Expose fields, describing what a touch triggers and how clicks
 * are reported. It has no behavior: both click flags start false, and every other field stays null
 * unless set.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.widget.touch.data.TouchOpenApplicationModel;
import com.evbetia.player.model.widget.touch.data.TouchSendEventModel;

public class TouchData {

    @Expose
    public WebPopupProperties webPopup;
    
    @Expose
    public TouchOpenApplicationModel application;

    @Expose
    public String action;

    @Expose
    public String targetSlideshowId;
    
    @Expose
    public String targetCreativeKey;
    
    @Expose
    public TouchSendEventModel event;
    
    @Expose
    public Long slideshowPauseDuration;

    @Expose
    public boolean reportClicks = false;

    @Expose
    public boolean aggregateClicks = false;

    @Expose
    public String aggregateClicksName;
    
}
