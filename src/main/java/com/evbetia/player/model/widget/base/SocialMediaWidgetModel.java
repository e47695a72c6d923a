package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.widget.base.render.DateRenderWidgetModel;
import com.evbetia.player.model.widget.base.render.PhotoRenderWidgetModel;
import com.evbetia.player.model.widget.base.render.TextRenderWidgetModel;

import java.util.List;

/**
 * One slide of a social group: a copy of the group's item layout showing one post. The post's
 * values are handed to the render widgets inside it, each choosing its value by its renderId.
 */
public class SocialMediaWidgetModel extends GroupWidgetModelBase<SocialMediaWidgetModel>
{
	/** Text render ids; a text render with another id shows its own text with these in [brackets] filled in. */
	public static final String RENDER_ID = "id";
	public static final String RENDER_TEXT = "text";
	public static final String RENDER_TITLE = "title";
	public static final String RENDER_USER = "user";
	public static final String RENDER_USER_ID = "userId";
	public static final String RENDER_LIKES = "likes";
	public static final String RENDER_COMMENTS = "comments";

	/** Photo render ids; any other id shows the post's image. */
	public static final String RENDER_USER_PIC = "userPic";
	public static final String RENDER_STATIC_IMAGE = "staticImage";

	static final String[] TEXT_RENDER_IDS = { RENDER_ID, RENDER_TEXT, RENDER_TITLE, RENDER_USER, RENDER_USER_ID, RENDER_LIKES, RENDER_COMMENTS };

	ISocialData media;

	public ISocialData getMedia()
	{
		return media;
	}

	/**
	 * Must come before init, because a text render reads its text when it is initialised. Photos
	 * are cached under cachePrefix, named by the photo render's id and the post id.
	 */
	public void setMedia(ISocialData media, String labelPrefix, String cachePrefix)
	{
		this.media = media;
		setRenderData(getChildren(), labelPrefix + " " + media.getId(), cachePrefix);
	}

	/**
	 * Render widgets nested in groups of the layout get the post as well.
	 */
	private void setRenderData(List<WidgetModel<?>> children, String displayLabel, String cachePrefix)
	{
		for (WidgetModel<?> child : children)
		{
			if (child instanceof IRenderTargetModel)
			{
				((IRenderTargetModel) child).setRenderData(getRenderValue(child), displayLabel, cachePrefix, media.getId());
			}
			else if (child instanceof ContainerWidgetModel)
			{
				setRenderData(((ContainerWidgetModel<?>) child).getChildren(), displayLabel, cachePrefix);
			}
		}
	}

	/**
	 * Each render kind gets the value type it reads: a date render the post date (epoch ms), a
	 * photo render an image URL, a text render a String.
	 */
	private Object getRenderValue(WidgetModel<?> child)
	{
		String renderId = child.getRenderId();
		if (child instanceof DateRenderWidgetModel)
		{
			return media.getDate();
		}
		if (child instanceof PhotoRenderWidgetModel)
		{
			if (RENDER_USER_PIC.equals(renderId))
				return media.getUserPicUrl();
			if (RENDER_STATIC_IMAGE.equals(renderId))
				return media.getStaticImageUrl();
			return media.getImageUrl();
		}
		if (child instanceof TextRenderWidgetModel)
		{
			for (String textId : TEXT_RENDER_IDS)
			{
				if (textId.equals(renderId))
					return getText(textId);
			}
			return expandPattern(((TextRenderWidgetModel) child).getPattern());
		}
		return null;
	}

	private String getText(String textId)
	{
		switch (textId)
		{
		case RENDER_ID:
			return media.getId();
		case RENDER_TEXT:
			return media.getText();
		case RENDER_TITLE:
			return media.getTextTitle();
		case RENDER_USER:
			return media.getUserName();
		case RENDER_USER_ID:
			return media.getUserId();
		case RENDER_LIKES:
			return String.valueOf(media.getLikeCount());
		case RENDER_COMMENTS:
			return String.valueOf(media.getCommentCount());
		default:
			return null;
		}
	}

	/**
	 * "[user]: [text]" becomes the user name, a colon and the post text. A missing value leaves
	 * nothing in place of its placeholder.
	 */
	private String expandPattern(String pattern)
	{
		if (pattern == null)
			return null;
		String result = pattern;
		for (String textId : TEXT_RENDER_IDS)
		{
			String placeholder = "[" + textId + "]";
			if (result.contains(placeholder))
			{
				String value = getText(textId);
				result = result.replace(placeholder, value != null ? value : "");
			}
		}
		return result;
	}

	/**
	 * Each copy keeps its own record of its children's downloads, so one slide finishing loading
	 * does not count for the others made from the same layout.
	 */
	@Override
	public Object clone()
	{
		SocialMediaWidgetModel copy = (SocialMediaWidgetModel) super.clone();
		copy.chidlrenRetry = new IUpdateHandler.ListDownloadRetry();
		return copy;
	}
}
