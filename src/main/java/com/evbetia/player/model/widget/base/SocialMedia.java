package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.base.MediaType;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * One social post or photo as the parsers fill it in (Facebook, Twitter, Yammer, Instagram).
 * Image and user picture URLs are kept as given, so an HttpSource keeps its connection handler.
 */
public class SocialMedia implements ISocialData, Serializable
{
	private static final long serialVersionUID = 1L;

	String id;
	Long date;
	int likeCount;
	int commentCount;
	String text;
	String textTitle;
	CharSequence userPicUrl;
	CharSequence imageUrl;
	CharSequence staticImageUrl;
	String userId;
	String userName;
	List<CharSequence> imageSources = Collections.emptyList();

	public SocialMedia()
	{
	}

	@Override
	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	/**
	 * Epoch milliseconds, or null while no date was parsed.
	 */
	@Override
	public Long getDate()
	{
		return date;
	}

	public void setDate(long date)
	{
		this.date = date;
	}

	@Override
	public int getLikeCount()
	{
		return likeCount;
	}

	public void setLikeCount(int likeCount)
	{
		this.likeCount = likeCount;
	}

	@Override
	public int getCommentCount()
	{
		return commentCount;
	}

	public void setCommentCount(int commentCount)
	{
		this.commentCount = commentCount;
	}

	@Override
	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	@Override
	public String getTextTitle()
	{
		return textTitle;
	}

	@Override
	public CharSequence getUserPicUrl()
	{
		return userPicUrl;
	}

	public void setUserPicUrl(CharSequence userPicUrl)
	{
		this.userPicUrl = userPicUrl;
	}

	@Override
	public CharSequence getImageUrl()
	{
		return imageUrl;
	}

	public void setImageUrl(CharSequence imageUrl)
	{
		this.imageUrl = imageUrl;
	}

	@Override
	public CharSequence getStaticImageUrl()
	{
		return staticImageUrl;
	}

	@Override
	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	@Override
	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	/**
	 * The name shown for the author, e.g. after '@' in Twitter and Yammer titles. Null when the
	 * author's name is not known.
	 */
	public String getUserLabel()
	{
		return userName;
	}

	/**
	 * A post with an image URL is an image post; otherwise it is text.
	 */
	@Override
	public MediaType getMediaType()
	{
		return imageUrl == null ? MediaType.text : MediaType.image;
	}

	@Override
	public List<CharSequence> getImageSources()
	{
		return imageSources;
	}

	/**
	 * The list is kept, not copied.
	 */
	public void setImageSources(List<CharSequence> imageSources)
	{
		this.imageSources = imageSources;
	}

	/**
	 * Takes every value of the other item, so a kept item shows the newly fetched counts and text.
	 */
	@Override
	public void assignSocialData(ISocialData other)
	{
		id = other.getId();
		date = other.getDate();
		likeCount = other.getLikeCount();
		commentCount = other.getCommentCount();
		text = other.getText();
		textTitle = other.getTextTitle();
		userPicUrl = other.getUserPicUrl();
		imageUrl = other.getImageUrl();
		staticImageUrl = other.getStaticImageUrl();
		userId = other.getUserId();
		userName = other.getUserName();
		imageSources = other.getImageSources();
	}
}
