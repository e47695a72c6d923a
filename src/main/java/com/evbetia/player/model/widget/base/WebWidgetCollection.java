package com.evbetia.player.model.widget.base;

public class WebWidgetCollection extends WidgetCollection
{
	public WebWidgetCollection(String labelPrefix, String cachePrefix, int order, int startTime)
	{
		super(labelPrefix, cachePrefix, order, startTime);
	}

	/**
	 * This collection uses an auditable list iterator instead of the default one.
	 */
	@Override
	protected void initIterator(int startTime)
	{
		iterator = new ListAuditableWidgetModelIterator(startTime);
	}
}
