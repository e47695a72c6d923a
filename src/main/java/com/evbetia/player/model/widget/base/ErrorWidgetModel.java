/*
 * Text widget standing in for failed content. It says "Error" by default, and setErrorText sets
 * the message, a zero background and a reset text format with a fixed color.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.widget.TextWidgetModel;

public class ErrorWidgetModel extends TextWidgetModel {

    public ErrorWidgetModel() {
        text = "Error";
    }

    public void setErrorText(String errorMessage) {
        text = errorMessage;
        setSolidBackgroundColor(0);
        if (textFormat == null) {
            textFormat = new TextFormatData();
        }
        textFormat.setDefaults();
        textFormat.textColor = 0xff0000;
    }

    @Override
    public String toString() {
        return "ErrorContent:"+super.toString();
    }
}
