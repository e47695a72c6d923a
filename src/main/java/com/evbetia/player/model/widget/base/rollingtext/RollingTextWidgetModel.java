/*
 * Base model for rolling text widgets. Subclasses pass entries to prepareContent, which formats
 * them through rollingTextFormat into one formatted text that getFormattedContent returns. setup
 * scales that format to the model scale.
 */
package com.evbetia.player.model.widget.base.rollingtext;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.model.widget.base.ContainerWidgetModel;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.WidgetModel;

import java.util.List;

public abstract class RollingTextWidgetModel<Model extends RollingTextWidgetModel<Model>> extends WidgetModel<Model> {
	
	
	@Expose public RollingTextFormatData rollingTextFormat;

	private CharSequence formattedContent = "";
	
	
	public RollingTextWidgetModel() {
		super();
	}

	
	
	protected void prepareContent(List<TextEntryData> entries, boolean isHtml) {
		if(entries!=null && !entries.isEmpty()) {
			// The layout version from the format selects which IFormattedText implementation the
			// factory creates.
			IFormattedText result = IFormattedText.FACTORY.create(rollingTextFormat.getTextLayoutVersion());
			rollingTextFormat.appendFormatted(entries, result, isHtml, getRoot().getScreen().getFontManager(), getEntryTextFormatter());
			formattedContent = result;
		}else {
			// A null or empty entry list yields a single space rather than empty text.
			formattedContent = " ";
		}
	}
	
	

	/**
	 * Returns null by default; subclasses may override it to supply a formatter that is passed
	 * along for each entry.
	 */
	protected TextFormatData.IContentFormatter getEntryTextFormatter() {
		return null;
	}
	
	
	
	public CharSequence getFormattedContent() {
		return formattedContent;
	}
	

	@Override
	public void setup(RootWidgetModel rootWidget, ContainerWidgetModel<?> parentWidget)
	{
		super.setup(rootWidget, parentWidget);


		if(rollingTextFormat!=null) {
			rollingTextFormat.setScale(getModelScale());
		}
	}
	
}
