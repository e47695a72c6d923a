/*
 * Keeps an ordered list of media items keyed by their URLs and updates it against new URL or item
 * lists. Items whose URL is still wanted are reused, new URLs get fresh items, and items that are
 * no longer wanted are deactivated and terminated. Every rebuild hands the list to the iterator
 * that plays the items. Load checks can be satisfied by only part of the items through
 * satisfyLoadCompleteCount. Most methods synchronize on the collection, so list changes and walks
 * over the list do not interleave.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.base.IModelListener;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.IUpdateHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;

public class WebMediaCollection extends ModelElement<WebMediaCollection>
{
	/**
	 * Last URL list applied; setUrls and updateMediaItems compare against it to skip work when
	 * nothing changed.
	 */
	List<CharSequence>			urls;
	List<WidgetModel<?>>			mediaItems = new ArrayList<>();
	String							labelPrefix;
	String							cachePrefix;
	ListWidgetModelIterator				iterator;
	int								order;
	/**
	 * Retry helper that resetFailedDownloads and retryFailedDownloads run over the current items.
	 */
	IUpdateHandler.ListDownloadRetry	chidlrenRetry = new IUpdateHandler.ListDownloadRetry();

	/**
	 * Number of items that must be loaded for the collection to count as loaded. Zero or less needs no items;
	 * the default (Integer.MAX_VALUE) needs all of them.
	 */
	int satisfyLoadCompleteCount = Integer.MAX_VALUE;

	/**
	 * Leaves the prefixes, the order and the iterator unset.
	 */
	public WebMediaCollection()
	{
	}
	public WebMediaCollection(String labelPrefix, String cachePrefix, int order, int defaultDuration)
	{
		this.labelPrefix = labelPrefix;
		this.cachePrefix = cachePrefix;
		this.order = order;
		this.iterator = new ListWidgetModelIterator(defaultDuration);
	}

	public void setSatisfyLoadCompleteCount(int count)
	{
		this.satisfyLoadCompleteCount = count;
	}

	public int getSatisfyLoadCompleteCount()
	{
		return satisfyLoadCompleteCount;
	}

	public IWidgetModelIterator getIterator()
	{
		return iterator;
	}
	public ListWidgetModelIterator getListIterator()
	{
		return iterator;
	}

	public synchronized void setUrls(List<CharSequence> urls)
	{
		// An equal list is a no-op, so existing items and their download state are left alone.
		if (!ObjectUtils.equals(this.urls, urls))
		{
			if (isLogTrace())
				logTrace("received " + urls.size() + " urls ");
			this.urls = new ArrayList<CharSequence>(urls);
			int newCount = 0;
			if (mediaItems.isEmpty())
			{
				if (urls.isEmpty())
				{
					if (isLogTrace())
						logTrace("url list is empty");
				}
				else
				{
					if (isLogTrace())
						logTrace("no previous urls, adding");
					for (CharSequence url : urls)
					{
						WidgetModel mediaItem = createMediaItem(url);
						mediaItems.add(mediaItem);
					}
				}
			}
			else
			{
				// Example: items for [a,b,c] and new URLs [b,d] keep b, create an item for d
				// (newCount 1), and terminate a and c. If a URL appears twice in the new list, its
				// second occurrence gets a fresh item, because the first occurrence already
				// removed the old one from the map.
				Map<CharSequence, WidgetModel<?>> old = new HashMap<CharSequence, WidgetModel<?>>(
						mediaItems.size());
				for (WidgetModel<?> image : mediaItems)
					old.put(getItemUrl(image), image);
				List<WidgetModel<?>> newMedia = new ArrayList<>();
				for (CharSequence url : urls)
				{
					WidgetModel<?> img = old.remove(url);
					if (img == null)
					{
						WidgetModel mediaItem = createMediaItem(url);
						newMedia.add(mediaItem);
						newCount++;
					}
					else
					{
						newMedia.add(img);
					}
				}
				// Whatever is left in the map is no longer wanted, so its updates are stopped
				// before it is terminated.
				for (ModelElement<?> img : old.values())
				{
					img.deactivateUpdate();
					img.terminate();
				}
				if (isLogTrace())
					logTrace(newCount + " new urls, " + (newMedia.size() - newCount) + " old urls");
				mediaItems = newMedia;
			}
			iterator.setItems(mediaItems);
		}
	}
	
	public synchronized void replaceMediaItem(WidgetModel<?> repacement)
	{
		CharSequence itemUrl = getItemUrl(repacement);
		String url = itemUrl == null ? null : itemUrl.toString();
		// An item without a URL is matched as "", and if no match is found it is appended.
		if (url == null)
			url = "";
		for (int index = 0; index < mediaItems.size(); ++index)
		{
			WidgetModel<?> w = mediaItems.get(index);
			if (url.equals(getItemUrl(w)))
			{
				mediaItems.set(index, repacement);
				return;
			}
		}
		mediaItems.add(repacement);
	}

	public synchronized void updateMediaItems(List<? extends WidgetModel<?>> items, boolean reuseItems)
	{
		List<CharSequence> urls = new ArrayList<>();
		for (WidgetModel<?> item : items)
		{
			urls.add(getItemUrl(item));
		}
		// Without reuse, the given items replace the list as they are and are not initialised
		// here.
		if (!reuseItems)
		{
			this.urls = urls;
			List<WidgetModel<?>> newMedia = new ArrayList<>();
			for (WidgetModel<?> item : items)
			{
				newMedia.add(item);
			}
			mediaItems = newMedia;
			iterator.setItems(mediaItems, -1);
		}
		else if (!ObjectUtils.equals(this.urls, urls))
		{
			if (isLogTrace())
				logTrace("received " + urls.size() + " urls ");
			this.urls = urls;
			List<WidgetModel<?>> newMedia = new ArrayList<>();
			if (mediaItems.isEmpty())
			{
				if (urls.isEmpty())
				{
					if (isLogTrace())
						logTrace("url list is empty");
				}
				else
				{
					if (isLogTrace())
						logTrace("no previous urls, adding");
					// Items taken in fresh are initialised with getOrder(); reused items keep
					// their old instance and state.
					for (WidgetModel<?> item : items)
					{
						newMedia.add(item);
						item.init(getOrder());
					}
				}
			}
			else
			{
				int newCount = 0;
				Map<CharSequence, WidgetModel<?>> old = new HashMap<CharSequence, WidgetModel<?>>(
						mediaItems.size());
				for (WidgetModel<?> image : mediaItems)
					old.put(getItemUrl(image), image);
				for (WidgetModel<?> item : items)
				{
					// When a URL matches, the existing item wins over the newly passed one.
					WidgetModel<?> img = old.remove(getItemUrl(item));
					if (img == null)
					{
						newMedia.add(item);
						item.init(getOrder());
						newCount++;
					}
					else
					{
						newMedia.add(img);
					}
				}
				for (ModelElement<?> img : old.values())
				{
					img.deactivateUpdate();
					img.terminate();
				}
				if (isLogTrace())
					logTrace(newCount + " new urls, " + (newMedia.size() - newCount) + " old urls");
			}
			mediaItems = newMedia;
			iterator.setItems(mediaItems, -1);
		}
	}
	protected CharSequence getItemUrl(Object item)
	{
		// Every item must implement IWebMedia, or the cast throws ClassCastException.
		return ((IWebMedia)item).getUrl();
	}

	public synchronized void setMediaItems(List<WidgetModel<?>> mediaItems)
	{
		// Keeps the caller's list object itself instead of a copy.
		this.mediaItems = mediaItems;
		iterator.setItems(mediaItems, -1);
	}

	public synchronized List<WidgetModel<?>> copyItems()
	{
		return new ArrayList<WidgetModel<?>>(mediaItems);
	}
	public synchronized WidgetModel<?> getItemByUrl(CharSequence url)
	{
		if (url == null)
			return null;
		for (WidgetModel<?> i : mediaItems)
			if (url.equals(getItemUrl(i)))
				return i;
		return null;
	}
	/**
	 * Later items overwrite earlier ones that share a URL.
	 */
	public synchronized Map<CharSequence, WidgetModel<?>> copyItemsByUrl()
	{
		Map<CharSequence, WidgetModel<?>> urlMap = new HashMap<>();
		for (WidgetModel<?> i : mediaItems)
			urlMap.put(getItemUrl(i), i);
		return urlMap;
	}

	public synchronized void addMediaItem(WidgetModel<?> mediaItem)
	{
		// Appends without initialising the item or touching the URL list.
		mediaItems.add(mediaItem);
	}

	protected WidgetModel<?> createMediaItem(CharSequence url)
	{
		// Each URL becomes a WebImage with the shared label and cache prefix, initialised with
		// this collection's order; subclasses may override.
		WebImage mediaItem = new WebImage(labelPrefix, url, cachePrefix);
		mediaItem.init(order);
		return mediaItem;
	}

	@Override
	public void init(int priority)
	{
		super.init(priority);
		synchronized (this)
		{
			// Items get the same priority as the collection, after the collection itself is
			// initialised.
			for (WidgetModel<?> img : mediaItems)
			{
				img.init(priority);
			}
		}
	}

	@Override
	public synchronized void activateUpdate()
	{
		for (WidgetModel<?> image : mediaItems)
		{
			// Items whose update is already active are skipped.
			if (!image.isUpdateActive())
				image.activateUpdate();
		}
	}

	@Override
	public synchronized void deactivateUpdate()
	{
		for (WidgetModel<?> image : mediaItems)
			image.deactivateUpdate();
	}

	@Override
	public synchronized boolean isLoadingElementsFinished()
	{
		if (!super.isLoadingElementsFinished())
			return false;
		// A threshold of zero or less means no item has to finish.
		if (satisfyLoadCompleteCount <= 0)
			return true;
		int completeCount = 0;
		for (WidgetModel<?> image : mediaItems)
		{
			if (image.isLoadingElementsFinished())
				completeCount++;
		}
		// Example: with 5 items and a threshold of 3, three finished items are enough; with the
		// default threshold all 5 must finish. An empty list counts as finished.
		return completeCount == mediaItems.size() || completeCount >= satisfyLoadCompleteCount;
	}
	
	@Override
	public synchronized void resetFailedDownloads()
	{
		chidlrenRetry.resetFailedDownloads(mediaItems);
	}

	@Override
	public synchronized boolean retryFailedDownloads()
	{
		return chidlrenRetry.retryFailedDownloads(mediaItems);
	}

	@Override
	public synchronized boolean isCompletelyLoaded()
	{
		if (!super.isCompletelyLoaded())
			return false;
		if (satisfyLoadCompleteCount <= 0)
			return true;
		int completeCount = 0;
		for (WidgetModel<?> image : mediaItems)
		{
			if (image.isCompletelyLoaded())
				completeCount++;
		}
		return completeCount == mediaItems.size() || completeCount >= satisfyLoadCompleteCount;
	}

	public synchronized void runItemsUpdate()
	{
		for (WidgetModel<?> image : mediaItems)
			image.runUpdate();
	}

	@Override
	public synchronized void getLoadingElements(List<ModelLoadInfo> out)
	{
		// Only zero is checked here. A negative threshold also ends up adding nothing when items
		// exist, because elementsNeeded comes out negative.
		if (satisfyLoadCompleteCount == 0)
			return;
		if (satisfyLoadCompleteCount < mediaItems.size())
		{
			int completeCount = 0;
			for (WidgetModel<?> image : mediaItems)
			{
				if (image.isLoadComplete())
					completeCount++;
			}
			// Example: 5 items, a threshold of 3, and 1 complete gives 2. The first two incomplete
			// items in list order are then reported.
			int elementsNeeded = satisfyLoadCompleteCount - completeCount;
			if (elementsNeeded <= 0)
				return;
			for (WidgetModel<?> image : mediaItems)
			{
				if (!image.isLoadComplete())
				{
					out.add(new ModelLoadInfo(image));
					if (--elementsNeeded <= 0)
						return;
				}
			}
		}
		else
		{
			// With a threshold of at least the item count, every incomplete item is reported.
			for (WidgetModel<?> image : mediaItems)
			{
				if (!image.isLoadComplete())
					out.add(new ModelLoadInfo(image));
			}
		}
	}
	@Override
	public synchronized void markAccessed()
	{
		super.markAccessed();
		if (mediaItems != null && !mediaItems.isEmpty())
			for (WidgetModel<?> image : mediaItems)
			{
				image.markAccessed();
			}
	}
	/**
	 * Only items present now get the listener; items added later do not.
	 */
	public synchronized void addItemsModelListener(IModelListener<? extends ModelElement<?>> l)
	{
		if (mediaItems != null && !mediaItems.isEmpty())
			for (ModelElement image : mediaItems)
			{
				image.addModelListener(l);
			}
	}
	public synchronized void removeItemsModelListener(IModelListener<? extends ModelElement<?>> l)
	{
		if (mediaItems != null && !mediaItems.isEmpty())
			for (ModelElement image : mediaItems)
			{
				image.removeModelListener(l);
			}
	}


	public String getLabelPrefix()
	{
		return labelPrefix;
	}

	public String getCachePrefix()
	{
		return cachePrefix;
	}

	@Override
	public synchronized void terminate()
	{
		// The collection is terminated before its items.
		super.terminate();
		if (mediaItems != null && !mediaItems.isEmpty())
			for (ModelElement<?> image : mediaItems)
			{
				image.terminate();
			}
	}

}
