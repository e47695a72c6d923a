package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.util.TimeProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the social group widgets (Facebook, RSS, Yammer, Instagram, Twitter), shown as a
 * slideshow of posts. The children from the content are the layout of one slide: either a
 * SocialMedia element or, without one, the render widgets themselves. Each post gets its own copy
 * of that layout, kept in an auditable collection so blocked posts are skipped when played.
 */
public abstract class SocialMediaGroupWidgetModel<Model extends SocialMediaGroupWidgetModel<Model>> extends GroupWidgetModelBase<Model>
{
	static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

	/** Posts asked for and kept; subclasses read it as is. */
	@Expose
	protected int maxEntries = 10;

	/** Posts older than this many days are not shown; zero or less shows any age. */
	@Expose
	protected int maxDays = 0;

	/** Seconds each post is shown. */
	@Expose
	protected int itemDuration = 10;

	/** Minutes between reloads of the posts. */
	@Expose
	protected int reloadInterval = 5;

	private WebWidgetCollection mediaWidgets;

	/**
	 * The slide layout, taken out of the children at init so it is never loaded itself; it has
	 * been set up with the children, so copies carry the scaled size.
	 */
	private SocialMediaWidgetModel itemTemplate;

	public int getMaxEntries()
	{
		return maxEntries;
	}

	public int getReloadIntervalMs()
	{
		return reloadInterval * 60 * 1000;
	}

	/**
	 * Subclasses work out what getCachePrefix needs before calling this. The collection is made
	 * once and becomes this container's models, so loading, updates and access pass on to the
	 * posts.
	 */
	@Override
	public void init(int order)
	{
		if (mediaWidgets == null)
		{
			itemTemplate = createItemTemplate();
			initChildren(null);
			mediaWidgets = new WebWidgetCollection(getLabelPrefix(), getCachePrefix(), order, itemDuration * 1000);
			// As for the other social media lists, two loaded posts are enough to start.
			mediaWidgets.setSatisfyLoadCompleteCount(2);
			setModels(mediaWidgets);
		}
		super.init(order);
	}

	private SocialMediaWidgetModel createItemTemplate()
	{
		for (WidgetModel<?> child : getChildren())
		{
			if (child instanceof SocialMediaWidgetModel)
			{
				return (SocialMediaWidgetModel) child;
			}
		}
		SocialMediaWidgetModel template = new SocialMediaWidgetModel();
		template.setChildren(new ArrayList<WidgetModel<?>>(getChildren()));
		return template;
	}

	/**
	 * Null leaves the current posts as they are (nothing new was read). Posts already shown are
	 * kept by id with their loaded content; new ones get a slide, old ones are dropped. Listeners
	 * get a content update only when the list of ids changed.
	 */
	protected void updateMediaWidgets(List<ISocialData> data)
	{
		if (data == null || isTerminated())
			return;

		long minDate = maxDays > 0 ? TimeProvider.currentTimeMillis() - maxDays * DAY_MILLIS : 0L;
		List<WidgetModel<?>> current = mediaWidgets.copyItems();
		List<String> currentIds = new ArrayList<>(current.size());
		for (WidgetModel<?> item : current)
		{
			currentIds.add(item.getModelId());
		}

		List<WidgetModel<?>> items = new ArrayList<>(data.size());
		List<String> ids = new ArrayList<>(data.size());
		for (ISocialData media : data)
		{
			if (minDate > 0 && media.getDate() != null && media.getDate() < minDate)
				continue;
			int index = currentIds.indexOf(media.getId());
			items.add(index >= 0 ? current.get(index) : createMediaWidget(media));
			ids.add(media.getId());
		}

		if (!ids.equals(currentIds))
		{
			if (isLogDebug())
				logDebug(getLabelPrefix() + ": " + ids.size() + " posts");
			mediaWidgets.updateWidgetItems(items, true);
			if (isUpdateActive())
				mediaWidgets.activateUpdate();
			dispatchUpdate(258);
		}
	}

	/**
	 * The copy takes this widget's size (as a slide it fills the slideshow) and the post's id as
	 * its model id, which the collection matches on. The collection initialises it.
	 */
	private SocialMediaWidgetModel createMediaWidget(ISocialData media)
	{
		SocialMediaWidgetModel item = (SocialMediaWidgetModel) itemTemplate.clone();
		item.setRoot(getRoot());
		item.setParent(this);
		assignPropertiesTo(item);
		item.setModelId(media.getId());
		item.setMedia(media, getLabelPrefix(), getCachePrefix());
		return item;
	}

	/**
	 * Null until init.
	 */
	public WidgetCollection getMediaWidgets()
	{
		return mediaWidgets;
	}

	/**
	 * The collection does not end its posts itself.
	 */
	@Override
	public void terminate()
	{
		super.terminate();
		if (mediaWidgets != null)
		{
			for (WidgetModel<?> item : mediaWidgets.copyItems())
			{
				item.terminate();
			}
		}
	}

	/**
	 * Folder in the cache for this widget's files, ending in '/'.
	 */
	protected abstract String getCachePrefix();

	/**
	 * Name that starts the display label of each post.
	 */
	protected abstract String getLabelPrefix();
}
