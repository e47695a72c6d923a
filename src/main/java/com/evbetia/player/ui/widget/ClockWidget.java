/*
 * Shows a time value from the clock model as single-line text, formatted with the model's
 * DatePrinter. On first use updateItemView builds the text view. On every model update it reloads
 * the format and text styling and writes the current text. Unless the model is a still clock,
 * start arms a repeating UI invoker that rewrites the text through updateTime, and stop tears it
 * down. Subclasses change what is shown by overriding getTimeText.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.update.IUpdateInvoker;
import com.evbetia.player.model.widget.ClockWidgetModel;
import com.evbetia.player.model.widget.TextWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.widget.base.WidgetBase;

import java.util.Date;

import org.apache.commons.lang3.time.DatePrinter;

public class ClockWidget extends WidgetBase<TextWidgetModel> {

    private ITextView textView;
    DatePrinter dateFormat;
    IUpdateInvoker timeUpdater;

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends TextWidgetModel> update) {
        super.updateItemView(update);
        TextWidgetModel rawModel = getModel();
        // The text view is created and added only once; later updates reuse it and just restyle
        // it.
        if (textView == null) {
            ITextView.TextViewOptions options = new ITextView.TextViewOptions(false, -1, rawModel.getModelScale());
            textView = Platform.UI.createTextDisplay(getPresenterView(), options);
            addViewWithMargins(textView);
        }
        // Reloaded on each update, so a format change in the model takes effect on the next
        // refresh.
        dateFormat = ((ClockWidgetModel)rawModel).getDateTimeFormat();
        textView.setSingleLine(true);
        textView.setTextFormat(rawModel.getRoot().getScreen().getFontManager(), rawModel.getTextFormat(), rawModel.getRoot().isFontSupportEnabled(), rawModel.isDisablePaddding(), true);
        updateTime();
    }

    protected String getTimeText() {
        Date date = ((ClockWidgetModel) this.getModel()).getTime();
        // A null model time yields empty text instead of a formatting call.
        if (date != null) {
            return dateFormat.format(date);
        }
        return "";
    }


    protected void updateTime() {
        textView.setContent(getTimeText());
    }


    @Override
    public void start() {
        // The isStarted guard keeps a repeated start from creating a second updater.
        if (!isStarted()) {
            super.start();
            // Still clocks get no updater, so their text changes only when updateItemView runs.
            if (!((ClockWidgetModel) getModel()).isStillClock()) {
                timeUpdater = Platform.INSTANCE.createUIInvoker(new Runnable() {
                    @Override
                    public void run() {
                        updateTime();
                    }
                }, 1000, true);
                timeUpdater.setSupressSubsequentTraces(true);
                timeUpdater.start();
            }
        }
    }

    @Override
    public void stop() {
        // stop tolerates a missing updater and clears the field, so a later start can build a
        // fresh one.
        if (timeUpdater != null) {
            timeUpdater.stop();
            timeUpdater = null;
        }
        super.stop();
    }
}
