/*
 * Weather panel: a centred vertical box holding a title row (icon and title text) and an optional
 * body text. The views are built on the first update, or again after destroy. Each update that
 * finds the model fully loaded sets the icon and both texts. Messages have their URL part replaced
 * before the base filter runs.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.WeatherWidgetModel;
import com.evbetia.player.model.widget.base.ScaleTransform;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.view.IBoxView;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IFileImageView;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.base.WidgetBase;

public class WeatherWidget extends WidgetBase<WeatherWidgetModel> {

	IContainerView weatherView;
	private ITextView weatherText;
	private ITextView weatherTitle;
	private IFileImageView titleImage;

	@Override
	protected void updateItemView(ModelUpdateInfo<? extends WeatherWidgetModel> info) {
		super.updateItemView(info);
		WeatherWidgetModel model = getModel();
		ScaleTransform t = model.getModelScale();
		// weatherText marks whether the views exist; destroy clears it so the next update rebuilds
		// them.
		if (weatherText == null) {
			// Padding stays on, layout version is 4, and scale comes from the model, shared by
			// title and body.
			ITextView.TextViewOptions options = new ITextView.TextViewOptions(false, 4, model.getModelScale());
			IContainerView container = getPresenterView(); 
			weatherView = Platform.UI.createVBox(container);
			weatherView.setDimensions(IView.WRAP_CONTENT, IView.WRAP_CONTENT);
			weatherView.setPositionAlign(IView.Alignment.CENTER);
			container.addView(weatherView);
			IBoxView titleBox = Platform.UI.createHBox(container);
			titleBox.setAlign(IView.Alignment.CENTER_LEFT);
			titleBox.setDimensions(IView.WRAP_CONTENT, IView.WRAP_CONTENT);
			weatherView.addView(titleBox);
			titleImage = Platform.UI.createFileImageView(container);
			// The icon is 96 by 96 model units, scaled to the screen.
			titleImage.setDimensions(t.sx(96), t.sy(96));
			titleBox.addView(titleImage);
			weatherTitle = Platform.UI.createTextDisplay(container, options);
			weatherTitle.setSingleLine(false);
			weatherTitle.setTextFormat(getModel().getRoot().getScreen().getFontManager(), model.getTitleFormat(), getModel().getRoot().isFontSupportEnabled(), false, false);
			weatherTitle.setTextAlign(ITextView.TextAlignment.LEFT);
			weatherTitle.setPadding(6, 0, 0, 0);
			weatherTitle.setLineSpacing(1);
			weatherTitle.setDimensions(IView.WRAP_CONTENT, IView.WRAP_CONTENT);
			titleBox.addView(weatherTitle);
			// vertical layout for text only
			weatherText = Platform.UI.createTextDisplay(container, options);
			weatherText.setSingleLine(false);
			weatherText.setTextFormat(getModel().getRoot().getScreen().getFontManager(), model.getTextFormat(), getModel().getRoot().isFontSupportEnabled(), false, true);
			weatherText.setTextAlign(ITextView.TextAlignment.LEFT);
			weatherText.setPadding(0, 20, 0, 0);
			weatherText.setDimensions(IView.WRAP_CONTENT, IView.WRAP_CONTENT);
			weatherText.setLineSpacingExtra(15);
		}
		if (model.isLoadComplete()) {
			WeatherWidgetModel.WeatherEntry weatherEntry = model.getWeatherContent();
			// Loaded at the ceiling-rounded scaled size to match the icon's slot.
			titleImage.loadImage(weatherEntry.titleImagePath, t.sxCeil(96), t.syCeil(96), true);
			weatherTitle.setContent(weatherEntry.titleContent);
			weatherText.setContent(weatherEntry.textContent);
			// The body view is created unattached; it is added only while its text is non-empty
			// and removed when the text empties, so empty text takes no space.
			if (weatherEntry.textContent.length() != 0) {
				if (weatherText.getParent() == null) {
					weatherView.addView(weatherText);
				}
			} else {
				if (weatherText.getParent() != null) {
					weatherView.removeView(weatherText);
				}
			}
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		if (titleImage != null) {
			titleImage.destroy();
		}
		// Cleared so the next update builds new views.
		weatherTitle = weatherText = null;
		titleImage = null;
	}

	@Override
	protected String getSafeMessage(String input) {
		return super.getSafeMessage(input.replaceAll(".?http://.* ", "weather "));
	}

}
