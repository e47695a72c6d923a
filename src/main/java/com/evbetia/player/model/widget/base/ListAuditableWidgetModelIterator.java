/*
 * Iterates widget models as its parent does, but passes over social media items that SocialAudit
 * does not allow to play under their root's audit type.
 */
package com.evbetia.player.model.widget.base;

public class ListAuditableWidgetModelIterator extends ListWidgetModelIterator
{
	public ListAuditableWidgetModelIterator(boolean useTimelineDurations)
	{
		super(useTimelineDurations);
	}
	
	public ListAuditableWidgetModelIterator(int defaultDuration)
	{
		super(defaultDuration);
	}

	/**
	 * Calls the parent's next() up to items.size() times (at least once), casting each result to
	 * SocialMediaWidgetModel; with three items all blocked it makes three calls and returns null.
	 */
	@Override
	public synchronized WidgetModel<?> next()
	{
		WidgetModel<?> resultModel = null;
		int i = items.size();
		do
		{
			resultModel = super.next();
			if (resultModel != null)
			{
				if (!SocialAudit.isAllowedToPlay(
						((SocialMediaWidgetModel) resultModel).getMedia(),
						((SocialMediaWidgetModel) resultModel).getRoot().getSocialAuditType()))
				{
					resultModel = null;
				}
			}
		} while (--i > 0 && resultModel == null);
		
		return resultModel;
	}
}
