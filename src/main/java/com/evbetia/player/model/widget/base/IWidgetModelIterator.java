/*
 * Steps through a sequence of widget models forward or backward, reports the current position and
 * the current item's play time, and can jump to an index or to the item a shared clock says should
 * be playing.
 */
package com.evbetia.player.model.widget.base;

public abstract interface IWidgetModelIterator
{
	public abstract WidgetModel<?> next();

	public abstract WidgetModel<?> previous();

	public abstract void resetIndex();

	public abstract Long seekToSync(long startTime, long serverTime, boolean logResult);

	public abstract int getCurrentIndex();

	/** Current item play duration in millis */
	public abstract int currentDuration();

	public abstract boolean isUseTimelineDurations();

	public abstract void setUseTimelineDurations(boolean useTimelineDurations);

	public abstract boolean seekToIndex(int itemIndex);
	
	public abstract boolean isLastItem();
	
	public abstract boolean hasNext();
}
