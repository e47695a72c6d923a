/*
 * A WidgetCollection whose iterator is a ListAuditableWidgetModelIterator.
 */
package com.evbetia.player.model.widget.base;

public class WebWidgetCollection extends WidgetCollection
{
	public WebWidgetCollection(String labelPrefix, String cachePrefix, int order, int defaultDuration)
	{
		super(labelPrefix, cachePrefix, order, defaultDuration);
	}

	@Override
	protected void initIterator(int defaultDuration)
	{
		// Replaces the iterator that the initIterator hook builds, keeping the given default
		// duration.
		iterator = new ListAuditableWidgetModelIterator(defaultDuration);
	}
}
