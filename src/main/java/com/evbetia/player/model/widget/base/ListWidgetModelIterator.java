/*
 * Keeps a position in a list of widget models and moves it forward or backward over the items
 * whose creative skip reason is null, looping, shuffling or stopping at the end as configured.
 * Each item's play time is either a fixed default or its timeline duration. seekToSync uses those
 * durations to work out which item a clock-aligned daily round is on and leaves the index one
 * before it, so the following next() call returns that item. The public methods that read or move
 * the index or items are synchronized on the instance; the duration, shuffle and loop setters are
 * not.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.ntp.ClockTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListWidgetModelIterator extends Loggable implements IWidgetModelIterator
{
	/**
	 * Minimum play time in milliseconds; shorter timeline durations fall back to the default, and
	 * seekToSync skips an item with less than this left.
	 */
	static final int MIN_SLIDE_DURATION = 3000;
	static final long DAY_MILLIS = 24 * 60 * 60 * 1000;
	
	int defaultDuration = MIN_SLIDE_DURATION;
	List<? extends WidgetModel<?>> items = Collections.<WidgetModel<?>> emptyList();
	/**
	 * -1 means no current item, so the next forward call returns the first valid item.
	 */
	int itemIndex = -1;
	boolean useTimelineDurations = false;
	boolean isLoopEnabled = true;
	boolean shuffle = false;

	public ListWidgetModelIterator(int defaultDuration)
	{
		super();
		this.defaultDuration = defaultDuration;
	}

	public ListWidgetModelIterator(ListWidgetModelIterator copy)
	{
		defaultDuration = copy.defaultDuration;
		// Only the copy takes its own list; the other constructors and setItems keep the list
		// passed in.
		items = new ArrayList<>(copy.items);
		itemIndex = copy.itemIndex;
		useTimelineDurations = copy.useTimelineDurations;
		isLoopEnabled = copy.isLoopEnabled;
		shuffle = copy.shuffle;
	}

	public ListWidgetModelIterator(boolean useTimelineDurations)
	{
		this.useTimelineDurations = useTimelineDurations;
	}

	public synchronized void setItems(List<? extends WidgetModel<?>> items)
	{
		this.items = items;
	}

	public synchronized void setItems(List<? extends WidgetModel<?>> items, int itemIndex)
	{
		this.items = items;

		// An empty list always resets the index to -1, whatever index is passed.
		if (!items.isEmpty())
			this.itemIndex = itemIndex;
		else
			this.itemIndex = -1;
	}

	public void setShuffle(boolean shuffle)
	{
		this.shuffle = shuffle;
	}

	@Override
	public synchronized boolean hasNext()
	{
		// With looping on this is false once the last valid item is reached; with looping off it
		// stays true while any item exists.
		return !items.isEmpty() && (!isLoopEnabled || !isLastItem());
	}

	@Override
	public synchronized int getCurrentIndex()
	{
		return itemIndex;
	}

	@Override
	public synchronized void resetIndex()
	{
		itemIndex = -1;
	}

	@Override
	public synchronized Long seekToSync(final long startTime, final long serverTime, boolean logResult)
	{
		long totalDuration = 0;
		for (int i = 0; i < items.size(); i++)
			totalDuration += getDuration(i);

		// The round length is the sum of each item's duration, e.g. three items of 5000, 10000 and
		// 5000 ms give 20000.
		if (items.isEmpty() || totalDuration < MIN_SLIDE_DURATION)
		{
			itemIndex = -1;
			if (logResult)
				logInfo("[NTP] seekToSync skip "
						+ (items.isEmpty() ? "no items" : "duration " + totalDuration + " is less than 3s"));
			return null;
		}

		// Only the time of day is compared, so a round repeats every day from the same start time.
		long serverTimeCurrentDay = serverTime % DAY_MILLIS;
		long startTimeCurrentDay = startTime % DAY_MILLIS;
		long offsetTime;
		if (serverTimeCurrentDay > startTimeCurrentDay)
		{
			offsetTime = serverTimeCurrentDay - startTimeCurrentDay;
		}
		else if (serverTimeCurrentDay < startTimeCurrentDay)
		{
			// The server time has wrapped past midnight since the round start: a start at 23:00
			// and a server time of 01:00 give 86400000 - 79200000 = 7200000 ms (two hours).
			offsetTime = DAY_MILLIS - (startTimeCurrentDay - serverTimeCurrentDay);
		}
		else
			offsetTime = 0;

		// With a 20000 ms round and 47000 ms elapsed, sinceRoundStart is 7000 and offsetFloor is
		// 40000, the start of the current round.
		long sinceRoundStart = offsetTime % totalDuration;
		long offsetFloor = offsetTime - sinceRoundStart;

		int i = -1;
		int itemTime = 0;
		// Ends at the first item whose cumulative end passes sinceRoundStart: for 7000 with
		// durations 5000, 10000, 5000 it stops at index 1 with itemTime 15000.
		while (itemTime <= sinceRoundStart)
		{
			i++;
			itemTime += getDuration(i);
		}
		
		// skip item if its remaining time is less than 3s
		long roundDelta = itemTime - sinceRoundStart;
		// With 13000 elapsed, item 1 ends at 15000 and has only 2000 left, so playback jumps to
		// item 2 and itemTime becomes 20000; past the last item it wraps to index 0.
		if (roundDelta < MIN_SLIDE_DURATION)
		{
			logDebug("[NTP] remaining round " + roundDelta + " is too short, skipping to next item");
			itemTime += getDuration(i + 1 < items.size() ? i + 1 : 0);
			i = i + 1 < items.size() ? i + 1 : 0;
		}
		
		int oldItemIndex = itemIndex;
		// Set one below the target because next() advances before returning; it yields that item
		// when i-1 is itself a valid index (or -1 and item 0 is valid).
		itemIndex = i - 1;

		long itemFinishTime = calculateFinishTime(serverTime, serverTimeCurrentDay, startTimeCurrentDay,
				offsetFloor, itemTime);
		if (logResult)
		{
			logInfo("[NTP] seekToSync(roundStart="
					+ ClockTime.formatLogTime(startTimeCurrentDay) + ", time="
					+ ClockTime.formatLogTime(serverTime) + ") " + getItemsTraceStr());
			logInfo("[NTP] seekToSync " + " itemIndex=" + itemIndex + " oldItemIndex="
					+ oldItemIndex + " itemFinishTime=" + ClockTime.formatLogTime(itemFinishTime)
					+ " timeDaily=" + ClockTime.formatLogTime(serverTimeCurrentDay)
					+ " roundStartDaily=" + ClockTime.formatLogTime(startTimeCurrentDay)
					+ " roundStartOffset=" + ClockTime.formatLogTime(offsetFloor)
					+ " itemFinishRoundOffset=" + ClockTime.formatLogTime(itemTime)
					+ " sinceRoundStart=" + ClockTime.formatLogTime(sinceRoundStart)
					+ " playedDyration=" + offsetTime
					+ " roundDelta=" + roundDelta);
		}

		return itemFinishTime;
	}
	
	String getItemsTraceStr()
	{
		StringBuilder itemsTrace = new StringBuilder("");
		itemsTrace.append(items.size()+" items [");
		for (int wi = 0; wi < items.size(); wi++)
		{
			itemsTrace.append(getDuration(wi));
			itemsTrace.append(", ");
		}
		itemsTrace.append("]");
		return itemsTrace.toString();
	}
	
	/**
	 * The round start is the latest daily occurrence of the start time at or before serverTime
	 * (serverTime itself when the times of day match), so in the 47000 ms example the result is
	 * round start + 40000 + 15000, 8000 ms after serverTime.
	 */
	static long calculateFinishTime(final long serverTime, long serverTimeCurrentDay,
			long startTimeCurrentDay, long offsetFloor, long itemTime)
	{
		long roundStartTime = serverTime;
		if (serverTimeCurrentDay > startTimeCurrentDay)
		{
			roundStartTime = serverTime - serverTimeCurrentDay + startTimeCurrentDay;
		}
		else if (serverTimeCurrentDay < startTimeCurrentDay)
		{
			roundStartTime = serverTime - serverTimeCurrentDay + startTimeCurrentDay - DAY_MILLIS;
		}

		return roundStartTime + offsetFloor + itemTime;		
	}
	
	@Override
	public synchronized WidgetModel<?> next()
	{
		return next(true);
	}
		
	@Override
	public synchronized WidgetModel<?> previous()
	{
		return next(false);
	}

	public synchronized WidgetModel<?> next(boolean forward)
	{
		List<Integer> nonEmptyIndices = listValidIndices();
		if (nonEmptyIndices.isEmpty())
			return null;

		// Covers the -1 start and items that have become invalid: forward restarts at the first
		// valid item, backward at the last.
		if (!nonEmptyIndices.contains(itemIndex))
		{
			itemIndex = forward ? nonEmptyIndices.get(0) : nonEmptyIndices.get(nonEmptyIndices.size() - 1);

			return items.get(itemIndex);
		}

		int i = nonEmptyIndices.indexOf(itemIndex);
		boolean isLastItem = forward ? i == nonEmptyIndices.size() - 1 : i == 0;
		// At the end with looping and shuffle, the stored list (the one given to setItems) is
		// shuffled in place and the walk restarts at its first valid item.
		if (isLastItem)
		{
			if (isLoopEnabled)
			{
				if (shuffle)
				{
					Collections.shuffle(items);
					itemIndex = -1;
					return next(forward);
				}
			}
			else
			{
				return items.get(itemIndex);
			}
		}

		// Adding size - 1 when going backward keeps the modulo non-negative: three valid items
		// with i at 0 give (0 + 2) % 3 = 2, the last one.
		itemIndex = nonEmptyIndices.get((i + (forward ? 1 : -1 + nonEmptyIndices.size())) % nonEmptyIndices.size());

		return items.get(itemIndex);
	}

	@Override
	public synchronized int currentDuration()
	{
		return getDuration(itemIndex);
	}

	private List<Integer> listValidIndices()
	{
		List<Integer> res = new ArrayList<>();
		for (int i = 0; i < items.size(); i++)
			if (isItemValid(items.get(i)))
				res.add(i);

		return res;
	}

	/**
	 * An item with any creative skip reason is left out of every next, previous and isLastItem
	 * calculation.
	 */
	private boolean isItemValid(WidgetModel<?> widgetModel)
	{
		return widgetModel.getCreativeSkipReason() == null;
	}

	/**
	 * Falls back to defaultDuration when timeline durations are off, the index is outside the list
	 * (such as -1), or the item's duration is below the minimum.
	 */
	private int getDuration(int index)
	{
		int res = defaultDuration;
		if (useTimelineDurations && index >= 0 && index < items.size())
		{
			// Timeline durations are in seconds: 2.5 becomes 2500 ms, which is under 3000, so the
			// default is used.
			int itemDuration = (int) (1000 * items.get(index).getTimelineDuration());
			if (itemDuration >= MIN_SLIDE_DURATION)
				res = itemDuration;
		}
		return res;
	}

	public synchronized int getItemIndex()
	{
		return itemIndex;
	}

	public boolean isShuffle()
	{
		return shuffle;
	}

	public int getDefaultDuration()
	{
		return defaultDuration;
	}

	public void setDefaultDuration(int defaultDuration)
	{
		this.defaultDuration = defaultDuration;
	}

	@Override
	public boolean isUseTimelineDurations()
	{
		return useTimelineDurations;
	}

	@Override
	public void setUseTimelineDurations(boolean useTimelineDurations)
	{
		this.useTimelineDurations = useTimelineDurations;
	}

	@Override
	public synchronized boolean seekToIndex(int itemIndex)
	{
		if (itemIndex >= 0 && items.size() > 0)
		{
			// Wraps the index and stores one less, so with four items seekToIndex(6) stores 1 and
			// the next call returns item 2 if it is valid.
			this.itemIndex = itemIndex % items.size() - 1;
			return true;
		}

		return false;
	}

	@Override
	public synchronized boolean isLastItem()
	{
		List<Integer> nonEmptyIndices = listValidIndices();
		if (nonEmptyIndices.isEmpty())
			return true;
		// True with no valid items, or when the index is at or past the highest valid index.
		return itemIndex >= nonEmptyIndices.get(nonEmptyIndices.size() - 1) ? true : false;
	}

	public boolean isLoopEnabled()
	{
		return isLoopEnabled;
	}

	public void setLoopEnabled(boolean isLoopEnabled)
	{
		this.isLoopEnabled = isLoopEnabled;
	}

	public synchronized boolean isLoadingFinished()
	{
		// An empty list counts as finished.
		for (WidgetModel<?> item : items)
		{
			if (!item.isLoadingElementsFinished())
				return false;
		}

		return true;
	}
}
