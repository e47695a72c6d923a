/*
 * Shows the model's formatted text in one platform text view, created on the first full update and
 * reused after that. Update type 258 only replaces the content. Other updates first reapply the
 * base update, multi-line mode and the text format, taking padding and text-flow settings from the
 * model.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.TextWidgetModel;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.widget.base.WidgetBase;

public class TextWidget extends WidgetBase<TextWidgetModel> {

	private ITextView textView;
	public ITextView getTextView() {
		return textView;
	}

	@Override
	protected void updateItemView(ModelUpdateInfo<? extends TextWidgetModel> info) {
		if (info.hasUpdate()) {
			// The content-only branch uses textView as is, so a full update must have created it
			// first.
			if (info.getUpdateType() != 258) {
				super.updateItemView(info);
				TextWidgetModel model = getModel();
				boolean disablePadding = model.isDisablePaddding();
				if (textView == null) {
					// Options take padding, layout version and scale from the model; a later model
					// change to them does not rebuild the view.
					ITextView.TextViewOptions options = new ITextView.TextViewOptions(disablePadding, model.getTextLayoutVersion(), model.getModelScale());
					textView = Platform.UI.createTextDisplay(getPresenterView(), options);
					addViewWithMargins(textView);
				}
				textView.setSingleLine(false);
				TextFormatData f = model.getTextFormat();
				boolean hasTextFlow = model.hasTextFlow(); 
				// Text flow forces padding off and turns line adjustment off, whatever the model's
				// own setting.
				textView.setTextFormat(model.getRoot().getScreen().getFontManager(), 
						f, model.getRoot().isFontSupportEnabled(), 
						disablePadding || hasTextFlow, 
						model.isEnableLineAdjustment() && !hasTextFlow);
				textView.setContent(getModel().getFormattedText());
			} else {
				// text-only changes
				logTrace("text widget content update");
				textView.setContent(getModel().getFormattedText());
			}
		}
	}

	protected boolean enableLineAdjustment() {
		return true;
	}
}
