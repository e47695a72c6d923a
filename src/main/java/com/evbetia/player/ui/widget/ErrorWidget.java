/*
 * Shows an error message for a model when notifications are on in the shared store. The message
 * combines an optional text given at construction with the text of a text model.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.TextWidgetModel;
import com.evbetia.player.ui.widget.base.WidgetBase;

public class ErrorWidget extends WidgetBase {

    String errorMessage = null;

    public ErrorWidget() {
        this.errorMessage = null;
    }

    public ErrorWidget(String message) {
        this.errorMessage = message;
    }

    @Override
    protected void updateItemView(ModelUpdateInfo update) {
        super.updateItemView(update);

        // The view is built only when the source reports no error of its own and the shared store
        // has notifications enabled.
        if (!update.getRawSource().hasError() && getAppContext().getSharedStore().isNotifyOn()) {
            String text = errorMessage;

            if (update.getRawSource() instanceof TextWidgetModel) {
                // Example: message "Load failed" and model text "retry" give "Load failed retry";
                // with no message only the model text is used.
                text = (text != null ? text + " " : "") + ((TextWidgetModel) update.getRawSource()).getText();
            }

            // Fallback when there is neither a message nor a text model.
            if (text == null) {
                text = "Unknown error";
            }

            createErrorView(text);
        }
    }

    @Override
    protected void updateErrorView() {
        // do nothing here
    }
}
