/*
 * Clock widget model whose time comes from render data. setRenderData stores a millisecond value
 * as a Date, and getTime returns that Date, or null when the data was null.
 */
package com.evbetia.player.model.widget.base.render;

import com.evbetia.player.model.widget.ClockWidgetModel;
import com.evbetia.player.model.widget.base.IRenderTargetModel;

import java.util.Date;

public class DateRenderWidgetModel extends ClockWidgetModel implements IRenderTargetModel 
{

	Date renderDate;
	
	public DateRenderWidgetModel() 
	{
		super();
		
		disablePaddding = true;
	}

	@Override
	public void setRenderData(Object data, String displayLabel, String cachePrefix, String sourceId) 
	{
		if(data != null) {
			// The data must be a boxed Long; other types throw ClassCastException when cast.
			this.renderDate = new Date((long)data);
		}else {
			this.renderDate = null;
		}
	}

	@Override
	public Date getTime() 
	{
		return renderDate;
	}
	

	
}
