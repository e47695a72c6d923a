package com.evbetia.player.ui.widget.base.render;

import com.evbetia.player.ui.widget.ClockWidget;

/*
 * Date/time widget; adds no implementation to ClockWidget
 * */
public class DateRenderWidget extends ClockWidget {

}
