/*
 * Declares text that carries formatting: callers set color, bold and italic style, font family,
 * size, underline and alignment over the range from start to end, and can split it into render
 * blocks.
 */
package com.evbetia.player.model.text;

import com.evbetia.player.model.widget.base.font.FontManager;

public interface IFormattedString extends CharSequence  {
	void setTextColor(int colorInt, int start, int end);		
	void setTextStyle(boolean bold, boolean italic, int start, int end);
	void setFontFamily(String family, boolean bold, boolean italic, FontManager fontManager, int start, int end);
	void setFontSize(float fontSize, int start, int end);		
	void setUnderline(int start, int end);
	void setAlign(String align, boolean rtl, int start, int end);
	
	/**
	 * Keeps only the block text, which getText returns as given.
	 */
	public class FormatRenderBlock {
		CharSequence blockText;

		public FormatRenderBlock(CharSequence blockText, int start, int end) {
			this.blockText = blockText;
		}

		public CharSequence getText() {
			return blockText;
		}
	}			
	public FormatRenderBlock[] getRenderBlocks();		
	public FormatRenderBlock createRenderBlock(CharSequence text, int start, int end);
}
