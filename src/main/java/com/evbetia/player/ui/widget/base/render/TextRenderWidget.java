package com.evbetia.player.ui.widget.base.render;

import com.evbetia.player.ui.widget.TextWidget;

/*
 * Text widget; adds no implementation to TextWidget
 * */
public class TextRenderWidget extends TextWidget {

}
