/*
 * Formats a list of text entries into an IFormattedText. Each entry is emitted as title and text
 * through their TextFormatData, in the order set by titlePlacement, with spacers derived from
 * direction and spacing. The first appendFormatted call reads the acceleration setting from the
 * shared store and builds the spacers. Later changes to spacing or direction do not rebuild them.
 * The direction is parsed on first use and cached.
 */
package com.evbetia.player.model.widget.base.rollingtext;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.ModelData;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.model.widget.base.DirectionType;
import com.evbetia.player.model.widget.base.ScaleTransform;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.font.FontManager;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TextListFormatData  extends ModelData {
	
	@Expose private TextFormatData titleFormat;
	@Expose private TextFormatData textFormat;
	@Expose private String titlePlacement;
	@Expose private String direction;
	/**
	 * Cached parse of direction, filled by getDirection.
	 */
	private DirectionType directionValue = null;
	@Expose private int spacing;
	@Expose private int textLayoutVersion;
	
	/**
	 * interSpacer goes between title and text, and entrySpacer after each entry; initSpacers sets
	 * both.
	 */
	String interSpacer;
	String entrySpacer;
	
	/**
	 * Guards the one-time setup in appendFormatted; isAccelerated holds the shared store setting
	 * read at that time.
	 */
	boolean isInitialized = false;
	boolean isAccelerated = false;

	
	public TextListFormatData() 
	{
		
	}

	public TextListFormatData(TextFormatData titleFormat, TextFormatData textFormat)
	{
		this.titleFormat = titleFormat;
		this.textFormat = textFormat;
	}
	
	public DirectionType getDirection(){
		// Only down, right and left are matched exactly. Any other value, including up, maps to
		// UP.
		if(directionValue==null){
			if(direction.equals("down")){
				directionValue = DirectionType.DOWN;
			}else if(direction.equals("right")){
				directionValue = DirectionType.RIGHT;
			}else if(direction.equals("left")){
				directionValue = DirectionType.LEFT;
			}else{
				directionValue = DirectionType.UP;
			}
		}
		return directionValue;
	}
	
	public boolean isVertical(){
		DirectionType dir = getDirection();
		return dir.equals(DirectionType.UP) || dir.equals(DirectionType.DOWN);
	}
	
	public boolean isHorizontal(){
		return !isVertical();
	}
	
	/**
	 * Right and down count as positive; up and left as negative.
	 */
	public boolean isPositiveDirection() {
		DirectionType dir = getDirection();
		return dir.equals(DirectionType.RIGHT) || dir.equals(DirectionType.DOWN);
	}
	
	public TextFormatData getTitleFormat() {
		return titleFormat;
	}

	public TextFormatData getTextFormat() {
		return textFormat;
	}
	
	public String getTitlePlacement() 
	{
		return titlePlacement;
	}

	public void setTitlePlacement(String titlePlacement) 
	{
		this.titlePlacement = titlePlacement;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}
	
	public int getSpacing() {
		return spacing;
	}
	
	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}
	
	public void appendFormatted(List<TextEntryData> data, IFormattedText result,boolean isHtml, FontManager fontManager, TextFormatData.IContentFormatter entryFormatter) 
	{
		boolean isVertical = isVertical();
		if(!isInitialized) {
			isAccelerated = AppContext.getInstance().getSharedStore().isRollingTextAccelerated();
			// When accelerated, both formats create render blocks, and horizontal lists also clear
			// text alignment. This changes the TextFormatData objects themselves.
			if(isAccelerated) {
				if(!isVertical) {
					titleFormat.textAlign = null;
					textFormat.textAlign = null;
				}
				titleFormat.createRenderBlocks = true;
				textFormat.createRenderBlocks = true;
			}
			initSpacers();
			isInitialized = true;
		}
		// Entries are appended in list order. In a vertical list every entry, including the last,
		// ends with entrySpacer.
		int dataSize = data.size();
		for(int i = 0 ; i < dataSize ; i ++) {
			TextEntryData itemData = data.get(i);
			// the last entry of a horizontal list gets no trailing spacer
			String entryFeed = (!isVertical && i == dataSize-1) ? "" : entrySpacer;
			appendFormatted(result, itemData.title, itemData.text, interSpacer, entryFeed, isHtml, fontManager, entryFormatter);
		}
	}
	
	/* Builds the spacer between title and text and the spacer between entries (spacing+1 units). */
	private void initSpacers() {
		// Example: spacing 2 repeats the spacer three times, giving three newlines for a vertical
		// list or six U+2005 spaces for a horizontal one.
		boolean isVertical = isVertical();
		String spacer = isVertical ? "\n" : "\u2005\u2005" ;
		StringBuilder b = new StringBuilder();
		for(int i = 0 ; i <= spacing ; i ++) {
			b.append(spacer);
		}
		entrySpacer = b.toString();
		// Title and text are separated by a newline in a vertical list and by a single space in a
		// horizontal one.
		interSpacer = isVertical ? "\n" : " ";
	}
	
	private void appendFormatted(IFormattedText result, String title, String text, String lineFeed, String blockFeed, boolean isHtml, FontManager fontManager, TextFormatData.IContentFormatter entryFormatter) 
	{
		// Any placement other than after, including null, puts the title first. The trailing
		// element carries blockFeed and is replaced by a single space when empty.
		if(!"after".equals(titlePlacement)){
			titleFormat.appendFormatted(result, title, lineFeed, isHtml, isHorizontal(), fontManager);
			if(!StringUtils.isEmpty(text)){
				textFormat.appendFormatted(result, text, blockFeed, isHtml, isHorizontal(), fontManager, entryFormatter);
			}else{
				textFormat.appendFormatted(result, " ", blockFeed, isHtml, isHorizontal(), fontManager, entryFormatter);
			}
		}else{
			// Here the text goes first and is passed as is, even when empty.
			textFormat.appendFormatted(result, text, lineFeed, isHtml, isHorizontal(), fontManager, entryFormatter);
			if(!StringUtils.isEmpty(title)){
				titleFormat.appendFormatted(result, title, blockFeed, isHtml, isHorizontal(), fontManager);
			}else{
				titleFormat.appendFormatted(result, " ", blockFeed, isHtml, isHorizontal(), fontManager);
			}
		}
	}

	public int getTextLayoutVersion() 
	{
		return textLayoutVersion;
	}
	
	public void setScale(ScaleTransform scaleTransform) 
	{
		// Applies the transform to both the title and text formats.
		TextFormatData.setScale(scaleTransform, titleFormat, textFormat);
	}

}
