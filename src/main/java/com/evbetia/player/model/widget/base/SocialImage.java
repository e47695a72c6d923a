/*
 * Builds a container widget for one social post: the post image filling the given size, an
 * optional poster picture placed in a chosen corner, and an optional text label. Offsets and
 * picture size come from the layout as percentages of the stage, and the cache names of the images
 * are gathered so the post can be handled as web media. The public no-argument constructor leaves
 * all of this unset.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.widget.TextWidgetModel;

import java.util.ArrayList;
import java.util.List;

public class SocialImage extends ContainerWidgetModel<SocialImage> implements IWebMedia
{
	/**
	 * Holds the post image's cache names, then the poster picture's if one is shown; getCacheNames
	 * returns this list itself.
	 */
	List<String> cacheNames = new ArrayList<String>(2);
	
	ISocialData data;
	String displayLabel;
	ISocialLayout layout;
	float userPicSize;
	WebImage image;
	WebImage userPic;
	TextWidgetModel userLabel;
	
	/**
	 * For Gson, which reads a SocialImage from content; the field initialisers run, no data is set.
	 */
	public SocialImage()
	{
	}

	public SocialImage(float stageWidth, float stageHeight, 
			float width, float height, ISocialLayout layout, 
			String textLabel, String cacheCategory,
			String parentDisplayName, 
			ISocialData data)
	{
		super();		
		this.displayLabel = cacheCategory + " photo " + data.getId();
		this.data = data;
		this.layout = layout;
		setWidth(width);
		setHeight(height);
		image = new WebImage(cacheCategory, data.getImageUrl(),
				parentDisplayName, "photo." + data.getId());				
		cacheNames.addAll(image.getCacheNames());
		
		this.image.setWidth(width);
		this.image.setHeight(height);
		
		// Starts from a copy of any children the container already has and adds the new ones in
		// drawing order: image, picture, label.
		List<WidgetModel<?>> children = new ArrayList<WidgetModel<?>>(super.getChildren());
		children.add(image);
		if (layout.getShowUserPic() && data.getUserPicUrl() != null)
		{
			// The picture size is a percentage of the stage width, rounded: 5 on a 1920-wide stage
			// gives 96.
			userPicSize = Math.round(layout.getUserPicSize() * stageWidth / 100);
			userPic = new WebImage(cacheCategory, data.getUserPicUrl(),
					parentDisplayName, "userpic." + data.getUserId());
			cacheNames.addAll(userPic.getCacheNames());
			// On the right side the offset is taken from the right edge: width 1000, offset 2 of
			// 1920 (38.4) and size 96 give a left of 865.6.
			if (layout.isUserPicLeft())
				userPic.setLeft(layout.getUserOffsetX() * stageWidth / 100);
			else				
				userPic.setLeft(width - layout.getUserOffsetX() * stageWidth / 100 - userPicSize);
			
			if (layout.isUserPicTop())
				userPic.setTop(layout.getUserOffsetY() * stageHeight / 100);
			else				
				userPic.setTop(height - layout.getUserOffsetY() * stageHeight / 100 - userPicSize);
			userPic.setWidth(userPicSize);
			userPic.setHeight(userPicSize);
			children.add(userPic);
			 
			// The label starts at the picture's top-left corner.
			addUserLabel(textLabel, userPic.getLeft(), userPic.getTop(), children);
		}
		else
		{		
			// Without a picture the offsets are always taken from the top-left, whatever corner
			// the layout names.
			addUserLabel(textLabel, 
					layout.getUserOffsetX() * stageWidth / 100, 
					layout.getUserOffsetY()  * stageHeight / 100,
					children);
		}
		super.setChildren(children);
	}

	private void addUserLabel(String userLabelText, float left, float top, 
			List<WidgetModel<?>> children)
	{
		if (layout.getShowUserLabel())
		{
			userLabel = new TextWidgetModel();
			userLabel.setText(userLabelText);
			userLabel.setTextFormat(layout.getUserLabelFormat());
			userLabel.setLeft(left);
			userLabel.setTop(top);
			// The label stretches from its left position to the inherited width, with a fixed
			// height of 200.
			userLabel.setWidth(width - left);
			userLabel.setHeight(200);
			children.add(userLabel);
		}
	}
	
	public ISocialData getData()
	{
		return data;
	}

	public WebImage getImage()
	{
		return image;
	}

	public WebImage getUserPic()
	{
		return userPic;
	}

	public CharSequence getUrl()
	{
		return data.getImageUrl();
	}

	public ISocialLayout getLayout()
	{
		return layout;
	}
	
	public String getId()
	{
		return getData().getId();
	}

	@Override 
	public String getDisplayName()
	{
		return this.displayLabel;
	}

	@Override
	public MediaType getMediaType()
	{
		return MediaType.image;
	}

	@Override
	public List<String> getCacheNames()
	{
		return cacheNames;
	}	
}
