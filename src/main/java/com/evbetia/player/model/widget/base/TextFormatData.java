/*
 * Holds one set of text attributes, mostly Gson-exposed strings, and applies them to ranges of an
 * IFormattedText. appendFormatted cleans a string, appends it and formats it. format applies every
 * set attribute to a range from a given offset to the end. applyFormat applies only the attributes
 * that differ from a previous format. Bold, italic and right-to-left are derived from fontWeight,
 * fontStyle and textDirection and cached. Font size is kept both scaled and unscaled under an
 * optional ScaleTransform.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.ModelData;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.model.widget.base.font.FontManager;
import com.evbetia.util.OsUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class TextFormatData extends ModelData implements Cloneable {

	/**
	 * Removes tags except i, b and br, and drops a run of br tags at the very end.
	 */
	static final Pattern STRIP_TAGS = Pattern.compile("(<(?!/?(i|b|br|li(?=/>))(?=>|\\s.*>|/>))/?.*?>)|((<br[^>]*?>)+\\z)");
	final Pattern BULLET_TAGS = Pattern.compile("<li>");

	/**
	 * Applied after format in appendFormatted; its result replaces the piece and is cast back to
	 * IFormattedText.
	 */
	public interface IContentFormatter{
		CharSequence apply(CharSequence content, TextFormatData format, FontManager fontManager);
	}
	
	public TextFormatData(){
	}
	
	/**
	 * When true, appendFormatted registers each appended piece as a render block spanning its
	 * offsets.
	 */
	public boolean createRenderBlocks = false;
	
	@Expose
	public String fontStyle;

	@Expose
	public String textDirection;
	
	@Expose
	public Integer textColor;

	@Expose
	public String fontFamily;

	@Expose
	public String textAlign;

	@Expose
	public String verticalAlign;

	@Expose
	public String textDecoration;

	@Expose
	public String fontWeight;

	@Expose
	private Float fontSize;
	
	public Object fontRef;

	/**
	 * Cached derived flags; null means derive again on the next read.
	 */
	private Boolean isBoldVal;
	private Boolean isItalicVal;
	private Boolean isRTLVal;
	
	/**
	 * Leaves scale, unscaledFontSize, fontRef and createRenderBlocks untouched.
	 */
	public void clear() {
	    fontStyle = null;
	    textDirection = null;
	    textColor = null;
	    fontFamily = null;
	    textAlign = null;
	    verticalAlign = null;
	    textDecoration = null;
	    fontWeight = null;
	    fontSize = null;

	    isBoldVal = null;
	    isItalicVal = null;
	    isRTLVal = null;
	}
	/**
	 * Overlays only non-null values; a fontSize of 0 also counts as unset. Cached flags are copied
	 * so that explicit setBold or setItalic choices carry over.
	 */
	public void assignNonEmptyFrom(TextFormatData from) {
	    if (from.fontStyle != null) {
	    	fontStyle = from.fontStyle;
	    }
	    if (from.textDirection != null) {
	    	textDirection = from.textDirection;
	    }
	    if (from.textColor != null) {
	    	textColor = from.textColor;
	    }
	    if (from.fontFamily != null) {
	    	fontFamily = from.fontFamily;
	    }
	    if (from.textAlign != null) {
	    	textAlign = from.textAlign;
	    }
	    if (from.verticalAlign != null) {
	    	verticalAlign = from.verticalAlign;
	    }
	    if (from.textDecoration != null) {
	    	textDecoration = from.textDecoration;
	    }
	    if (from.fontWeight != null) {
	    	fontWeight = from.fontWeight;
	    }
	    if (from.fontSize != null && from.fontSize != 0) {
	    	fontSize = from.fontSize;
	    }
	    if (from.isBoldVal != null) {
	    	isBoldVal = from.isBoldVal;
	    }
	    if (from.isItalicVal != null) {
	    	isItalicVal = from.isItalicVal;
	    }
	    if (from.isRTLVal != null) {
	    	isRTLVal = from.isRTLVal;
	    }
	}

	/**
	 * verticalAlign is left as it was; the caches are reset so that isBold and isItalic derive
	 * false from "normal".
	 */
	public void setDefaults(){
        fontStyle = "normal";
        textDirection = "ltr";
        fontFamily = "Arial";
        textColor = 0x0;
        textAlign = "left";
        textDecoration = "none";
        fontWeight = "normal";
        fontSize = 28.0f;

        isBoldVal = null;
        isItalicVal = null;
        isRTLVal = null;
	}

	/**
	 * A textColor of 0xFFFFFFFF (int -1) counts as unset, as in format and applyFormat.
	 */
	public boolean isEmpty() {
		if (fontWeight != null
				|| fontStyle != null
				|| fontFamily != null
				|| fontSize != null
				|| (textColor != null && textColor != 0xFFFFFFFF)
				|| textDecoration != null
				|| textAlign != null
				|| textDirection != null
				|| verticalAlign != null)
			return false;
		return true;
	}

	/**
	 * The derived value is cached, so later writes to fontWeight go unseen until clear,
	 * setDefaults or setBold.
	 */
	public boolean isBold(){
	    if (isBoldVal == null) {
	        isBoldVal = StringUtils.equals(fontWeight, "bold");
	    }
	    return isBoldVal;
	}

	public void setBold(boolean bold){
	    isBoldVal = bold;
	}

	public boolean isItalic(){
        if (isItalicVal == null) {
            isItalicVal = StringUtils.equals(fontStyle, "italic");
        }
        return isItalicVal;
    }

	public void setItalic(boolean italic){
	    isItalicVal = italic;
	}

    public boolean isRTL() {
        if (isRTLVal == null) {
            isRTLVal = StringUtils.equals(textDirection, "rtl");
        }
        return isRTLVal;
    }

	public void appendFormatted(IFormattedText tf, String str, String ending, boolean stripHtmlTags, boolean unifyLineBreaks, FontManager fm){
		appendFormatted(tf, str, ending, stripHtmlTags, unifyLineBreaks, fm, null);
	}
	
	/**
	 * Null or empty str appends nothing. ending must be non-null. Any render block starts at the
	 * length tf had before the append.
	 */
	public void appendFormatted(IFormattedText tf, String str, String ending, boolean stripHtmlTags, boolean unifyLineBreaks, FontManager fm, IContentFormatter formatter){
		if (str != null && str.length() != 0) {
		    int from = tf.length();

			String content = str;
			if(stripHtmlTags) {
				content = STRIP_TAGS.matcher(content).replaceAll("");
				content = BULLET_TAGS.matcher(content).replaceAll(" \u2022 ");
				content = IFormattedText.FACTORY.htmlToText(content);
			}
	
			if(unifyLineBreaks)
				content = content.replace('\n', ' ');
			
			if (content.length() > 0 && (Character.isWhitespace(content.charAt(content.length() - 1))
					|| Character.isWhitespace(content.charAt(0))))
			    content = content.trim();
			
			// right-to-left content gets the ending as a separately formatted block
			boolean hasRtl = false;
			// The scan runs only for a non-empty ending that does not start with a newline; any
			// right-to-left character sets hasRtl.
			if(!ending.startsWith("\n") && ending.length() > 0)
				for (int j = 0, len = content.length(); j < len; j++) {
					byte dir = Character.getDirectionality(content.charAt(j));
					hasRtl |= dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING
							|| dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE
							|| dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT
							|| dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
				}

            IFormattedText ft = IFormattedText.FACTORY.create(content, tf.getLayoutVersion());

            if(!hasRtl)
                ft.append(ending);

            // format includes alignment here, and the formatter sees the already formatted piece.
            format(ft, 0, fm);
            if(formatter != null)
                ft = (IFormattedText) formatter.apply(ft, this, fm);
            
			tf.append(ft);
			if(createRenderBlocks){
			    tf.createRenderBlock(ft, from, tf.length());
			}
			
            if (hasRtl) {
                from = tf.length();
                ft = IFormattedText.FACTORY.create(ending,
                        tf.getLayoutVersion());
                format(ft, 0, fm);
                tf.append(ft);
                if (createRenderBlocks) {
                    tf.createRenderBlock(ft, from, tf.length());
                }
            }
		}
	}

	public void format(IFormattedText tf, int from, FontManager fm){
		format(tf, from, fm, true);
	}

    /**
     * Formats from the offset to the current end; an empty range changes nothing.
     */
    public void format(IFormattedText tf, int from, FontManager fm, boolean formatAlignment){
	    
		if (from == tf.length()) return;
		
		boolean needSpan = false;
        int to = tf.length();
		if (textColor != null && textColor != 0xFFFFFFFF) {
			tf.setTextColor(this.textColor, from, to);
			needSpan = true;
		}
		
		boolean italic = isItalic();
		boolean bold = isBold();
		
		if (!StringUtils.isEmpty(fontFamily)) {
			tf.setFontFamily(fontFamily, bold, italic, fm, from, to);
			needSpan = true;
		}
		
		needSpan |= italic || bold;
		// Style is set on every call, while only bold or italic counts toward needSpan.
		tf.setTextStyle(bold, italic, from, to);
		
		if ("underline".equals(textDecoration)) {
			tf.setUnderline(from, to);
			needSpan = true;
		}
		
		if(fontSize != null){
			tf.setFontSize(fontSize, from, to);
			needSpan = true;
		}
		
		
		if(formatAlignment)
		    formatAlignment(tf, from);
		
		// On Android 17 and below, if any attribute was set and the text ends in a non-whitespace
		// character, a space is inserted before that character and sized 1. Example: "Hi" becomes
		// "H i", with the space at offset 1 sized 1.
		if(needSpan && OsUtil.isAndroidAndBelow(17) && !Character.isWhitespace(tf.charAt(tf.length()-1))){
			tf.insertAt(tf.length()-1, " ");
			tf.setFontSize(1.0f, tf.length()-2, tf.length()-1);
		}
	}
    public void formatAlignment(IFormattedText tf, int from) {
        tf.setAlign(textAlign, isRTL(), from, tf.length());
        // For right-to-left text of more than one character ending in a newline on Android, a
        // right-to-left mark is inserted before that newline.
        if(isRTL() && OsUtil.isAndroid() && tf.charAt(tf.length() - 1) == '\n' && tf.length() - from > 1){
            tf.insertAt(tf.length() - 1, "\u200F");
        }
    }

	/**
	 * Match offsets are applied to content, so plain must line up with it. The result is true if
	 * any match changed anything.
	 */
	public boolean applyFormat(Pattern pattern, IFormattedText content, String plain, TextFormatData prevFmt, FontManager fm){
		Matcher m = pattern.matcher(plain == null ? content.toString() : plain);

		boolean applied = false;
		while (m.find()) {
			applied = applyFormat(content, m.start(), m.end(), prevFmt, fm) || applied;
		}
		return applied;
	}

	/**
	 * prevFmt must be non-null. The result is true when color, font, style, underline or size was
	 * set; alignment changes do not count.
	 */
	public boolean applyFormat(IFormattedText tf, int start, int end, TextFormatData prevFmt, FontManager fm) {
	    boolean applied = false;
		if (textColor != null && textColor != 0xFFFFFFFF && !ObjectUtils.equals(textColor, prevFmt.textColor)) {
			tf.setTextColor(this.textColor, start, end);
			applied = true;
		}
		
		boolean italic = isItalic();
		boolean bold = isBold();
		
        boolean boldItalicChanged = (bold != prevFmt.isBold() || italic != prevFmt.isItalic());

        if (boldItalicChanged) {
			// An attribute this format leaves empty takes prevFmt's value. Example: fontWeight
			// "bold", fontStyle null and an italic prevFmt give bold and italic.
			bold = !StringUtils.isEmpty(fontWeight) ? bold : prevFmt.isBold();
			italic = !StringUtils.isEmpty(fontStyle) ? italic : prevFmt.isItalic();
		}
			
		if (!StringUtils.isEmpty(fontFamily) && !ObjectUtils.equals(fontFamily, prevFmt.fontFamily)) {
			tf.setFontFamily(fontFamily, bold, italic, fm, start, end);
            applied = true;
		}

		if(boldItalicChanged){
			tf.setTextStyle(bold, italic, start, end);
			applied = true;
		}

		if ("underline".equals(textDecoration) && !ObjectUtils.equals(textDecoration, prevFmt.textDecoration)) {
			tf.setUnderline(start, end);
			applied = true;
		}

		if(fontSize != null && !ObjectUtils.equals(fontSize, prevFmt.fontSize)){
			tf.setFontSize(fontSize, start, end);
			applied = true;
		}

		if((textAlign != null && !ObjectUtils.equals(textAlign, prevFmt.textAlign))
				|| (textDirection != null && !ObjectUtils.equals(textDirection, prevFmt.textDirection))){
			tf.setAlign(textAlign, isRTL(), start, end);
		}
		return applied;
	}

    public boolean hasFontSize(){
        return fontSize != null;
    }

    public Float getFontSize() {
        return fontSize;
    }

    /**
     * When unset it logs an error and returns 1.
     */
    public float getFontSizeValue(){
        if(fontSize == null){
            AppContext.logger().error(this, "unexpected call getFontSizeValue, check with hasFontSize");
            return 1;
        }
        return fontSize;
    }

    /**
     * With no scale, unscaledFontSize 0 means fontSize already holds the raw size. With a scale,
     * the raw size is kept and fontSize holds scale.sy(size).
     */
    public void setUnscaledFontSize(Float size) {
        if(scale == null){
            unscaledFontSize = 0;
            fontSize = size;
        } else {
            unscaledFontSize = size != null ? size : 0;
            fontSize = size != null ? scale.hasScale() ? scale.sy(size) : size : null;
        }
    }

    Float getUnscaledFontSize(){
        // 0 is the marker that fontSize is unscaled.
        if(unscaledFontSize == 0)
            return fontSize;
        return unscaledFontSize;
    }

    float unscaledFontSize = 0;
    ScaleTransform scale;
    /**
     * A null scale or one without scale clears the scale and restores the raw size. A new scale
     * instance rescales from the raw size, and the same instance is a no-op. Example: raw 20 under
     * scale A gives A.sy(20); setScale(A) again leaves it; setScale(null) restores 20 and resets
     * unscaledFontSize to 0.
     */
    public void setScale(ScaleTransform scale){
        if(scale == null || !scale.hasScale()){
            this.scale = null;
            if(unscaledFontSize != 0){
                fontSize = unscaledFontSize;
                unscaledFontSize = 0;
            }
        } else if(scale != this.scale){
            this.scale = scale;
            setUnscaledFontSize(getUnscaledFontSize());
        }
    }

	/**
	 * Null entries are skipped and logged as a warning with a stack trace.
	 */
	public static void setScale(ScaleTransform imageScale, TextFormatData ...formats) {
		for(TextFormatData f : formats){
			if(f != null)
				f.setScale(imageScale);
			else
				AppContext.logger().warn(TextFormatData.class, "unexpected null format", new Error("null format"));
		}
	}

	/**
	 * Uses the same scale as the font size and returns the input unchanged when no scale is set.
	 */
	public float scaleFontSize(float fontSize) {
		return scale != null ? scale.sy(fontSize) : fontSize;
	}


}
