/*
 * Text widget model that shows text supplied as render data, while its configured text is kept as
 * the pattern. getText returns the supplied string, or an empty string when none was set.
 * Non-empty text is passed through an optional SocialMessageFormat, which setup scales to the root
 * widget's model scale.
 */
package com.evbetia.player.model.widget.base.render;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.model.widget.TextWidgetModel;
import com.evbetia.player.model.widget.base.ContainerWidgetModel;
import com.evbetia.player.model.widget.base.IRenderTargetModel;
import com.evbetia.player.model.widget.base.SocialMessageFormat;

public class TextRenderWidgetModel  extends TextWidgetModel implements IRenderTargetModel{

	String renderText;

	@Expose SocialMessageFormat messageFormat;
	
	
	public TextRenderWidgetModel() {
		super();
		
		disablePaddding = true;
		enableLineAdjustment = false;

	}

	@Override
	public void setRenderData(Object data, String displayLabel, String cachePrefix, String sourceId) 
	{
		// Data must be a String or null; other types throw ClassCastException.
		this.renderText = (String)data;
	}
	
	@Override
	protected CharSequence applyExtendedFormat(CharSequence text) 
	{
		if(messageFormat!=null && !messageFormat.isEmpty() && text!=null && text.length()>0){
			return messageFormat.apply(text, textFormat, getRoot().getScreen().getFontManager());
		}else{
			return text;
		}
	}
	
	public String getPattern(){
		return text;
	}
	
	@Override
	public String getText(){
		return renderText==null?"":renderText;
	}

	
	@Override
	public void setup(RootWidgetModel rootWidget, ContainerWidgetModel<?> parentWidget) {
		super.setup(rootWidget, parentWidget);
		
		if(messageFormat!=null){
			messageFormat.setScale(rootWidget.getModelScale());
		}
	}

}
