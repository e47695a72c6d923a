/*
 * Supplies how the poster's picture and name label are placed and styled on a post: picture size
 * and offsets as stage percentages, visibility flags, and label text and format.
 */
package com.evbetia.player.model.widget.base;

public interface ISocialLayout
{
	String LAYOUT_TOPLEFT = "topleft";
	String LAYOUT_TOPRIGHT = "topright";
	String LAYOUT_BOTTOMLEFT = "bottomleft";
	String LAYOUT_BOTTOMRIGH = "bottomright";
	
	Float getUserPicSize();

	Float getUserOffsetX();

	Float getUserOffsetY();

	Boolean getShowUserPic();
	
	Boolean getShowUserLabel();

	String getLayoutId();
	
	TextFormatData getUserLabelFormat();
	
	String getUserLabelText();

	boolean isUserPicLeft();
	
	boolean isUserPicTop();
}
