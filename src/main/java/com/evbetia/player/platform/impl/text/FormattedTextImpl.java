/*
 * Holds editable styled text and applies formatting as Android spans over character ranges. Text
 * entering through the constructors, insertAt and replaceAt first passes through preprocessText.
 * The style setters then attach color, size, typeface, underline, style and alignment spans. Font
 * families resolve through the FontManager first, and otherwise through a static typeface cache
 * loaded from local font files, which all instances share under locks. FormattedStringImpl offers
 * the same setters over fixed text.
 */
package com.evbetia.player.platform.impl.text;

import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.graphics.GraphicsUtil;
import com.evbetia.player.model.text.IFormattedString;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.model.widget.base.font.FontElement;
import com.evbetia.player.model.widget.base.font.FontManager;
import com.evbetia.player.platform.PlatformImpl;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class FormattedTextImpl extends SpannableStringBuilder implements IFormattedText {

    /**
     * Per-family slot; its own lock lets one font load without blocking lookups of other families.
     */
    private static class TypefaceEntry
    {
    	private Typeface typeface;
        	
 
		public Typeface getTypeface() {
			return typeface;
		}
 
		public void setTypeface(Typeface typeface) {
			this.typeface = typeface;
		}   
    }
	
	/**
	 * Maps family names to entries, filled lazily and never emptied. Each new entry is stored
	 * under the name as given and under its lower-case form, so a later lower-case request reuses
	 * it.
	 */
	private static final Map<String, TypefaceEntry> typefaceCache = new HashMap<String, TypefaceEntry>(); 

    /**
     * a regular expression that matches a dash that is not the begin or the end of a token
     */
    static final Pattern JOINED_HYPHEN = Pattern.compile("(?<=\\w)-(?=\\w)");
	
    /**
     * From version 4 on, hyphen break points and extra line-height spans are enabled.
     */
    final int layoutVersion;

	public FormattedTextImpl(int layoutVersion) {
		this.layoutVersion = layoutVersion;
	}

	public FormattedTextImpl(CharSequence text, int layoutVersion) {
		// Preprocessing happens before the builder copies the text, so later offsets refer to the
		// processed text, which can be longer than the input; "a-b" becomes four characters.
		super(preprocessText(text, layoutVersion));
        this.layoutVersion = layoutVersion;
	}

    @Override
    public int getLayoutVersion() {
        return layoutVersion;
    }

	@Override
	public IFormattedText insertAt(int index, CharSequence text) {
		super.insert(index, preprocessText(text, layoutVersion));
		return this;
	}	
	
	@Override
	public IFormattedText replaceAt(int istart, int iend, CharSequence textin)
	{
		super.replace(istart, iend, preprocessText(textin, layoutVersion));
		return this;
	}

	@Override
	public void setTextColor(int argbTextColor, int start, int end) {
		setSpan(new ForegroundColorSpan((GraphicsUtil.getColorValue(argbTextColor, 1f))), start, end, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	@Override
	public void setFontSize(float sizeDip, int start, int end) {
		// The size is passed as is, because FontSizeSpan's one-argument constructor does not scale
		// by density.
		setSpan(new FontSizeSpan(sizeDip), start, end, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// From layout version 4 a line-height span of 1.2 times the size is added as well, so size
		// 20 gives a line height of 24.
		if (layoutVersion >= 4)
        {
            float lineSize = 1.2f * sizeDip;
            setSpan(new TextLineHeightSpan(sizeDip, lineSize, start, end), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
	}

	@Override
	public void setFontFamily(String fontFamily, boolean isBold, boolean isItalic, FontManager fontManager, int start, int end)
	{
		setSpan(createTypefaceSpan(fontFamily, isBold, isItalic, fontManager), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	@Override
	public void setUnderline(int start, int end)
	{
		setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	@Override
	public void setTextStyle(boolean bold, boolean italic, int istart, int iend) {
		setSpan(new StyleSpan(getTypefaceFontStyle(bold, italic)), istart, iend, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
	
	@Override
	public void setAlign(String align, boolean rtl, int istart, int iend) {
		setAlign(this, align, rtl, istart, iend);
	}

    /**
     * Maps an alignment word to a layout alignment, where ALIGN_NORMAL is the starting side of the
     * paragraph direction. "left" is normal in left-to-right text and opposite in right-to-left
     * text, and "right" is the reverse. "justify" is set as normal, and any other value, including
     * null, adds no span.
     */
    protected static void setAlign(Spannable spannable, String align, boolean rtl, int istart, int iend)
    {
        if("center".equals(align))
        {
            spannable.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), istart, iend, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else if(("left".equals(align) && rtl == false) || ("right".equals(align) && rtl == true))
        {
            spannable.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), istart, iend, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else if(("right".equals(align) && rtl == false) || ("left".equals(align) && rtl == true))
        {
            spannable.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), istart, iend, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else if("justify".equals(align))
        {
            spannable.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), istart, iend, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

	@Override
	public IFormattedString.FormatRenderBlock createRenderBlock(CharSequence text, int start, int end)
	{
		// Wraps the given text in a span-query-caching string and attaches the block as a span
		// with flags 0 from start to end, so getRenderBlocks can find it later.
		QueryCachingSpannableString span = new QueryCachingSpannableString(text);
		IFormattedString.FormatRenderBlock ia = new IFormattedString.FormatRenderBlock(span, start, end);
		setSpan(ia, start, end, 0);
		return ia;
	}

	@Override
	public IFormattedString.FormatRenderBlock[] getRenderBlocks()
	{
		return getSpans(0, length(), IFormattedString.FormatRenderBlock.class);
	}

    private static int getTypefaceFontStyle(boolean bold, boolean italic) {
        if (bold)
        {
            if (italic)
                return Typeface.BOLD_ITALIC;
            else
                return Typeface.BOLD;
        }
        else
        {
            if (italic)
                return Typeface.ITALIC;
            return Typeface.NORMAL;
        }
    }

    /**
     * Returns the cached typeface for a family, loading it once. The map lock is held only to find
     * or create the entry, and loading runs under the entry's lock, so callers asking for the same
     * family wait and then share the first result.
     */
    private static Typeface createCustomTypeface(String fontFamily,
			boolean isBold, boolean isItalic)
	{
		TypefaceEntry tfEntry = null;
		
		synchronized (typefaceCache) 
		{
			tfEntry = typefaceCache.get(fontFamily);
			if(tfEntry == null) {
				tfEntry = new TypefaceEntry();
				typefaceCache.put(fontFamily, tfEntry);
				typefaceCache.put(fontFamily.toLowerCase(Locale.ENGLISH), tfEntry);
			}
		}

		synchronized (tfEntry) {
			// The first load sets the family's typeface, whatever style later calls request.
			if (tfEntry.getTypeface() == null) {
				// Looks for "<family>.ttf" in the local font cache, then for the lower-case name,
				// for example "Arial.ttf" and then "arial.ttf".
				File f = AppContext.getInstance().getCacheManager().getLocalFont(fontFamily + ".ttf");
				AppContext.logger().info(FormattedTextImpl.class, "trying font " + fontFamily + " in " + f);
				if (!f.exists()) {
					f = AppContext.getInstance().getCacheManager().getLocalFont(fontFamily.toLowerCase(Locale.ENGLISH) + ".ttf");
					AppContext.logger().info(FormattedTextImpl.class, "trying font " + fontFamily + " in " + f);
				}
				if (f.exists()) {
					AppContext.logger().info(FormattedTextImpl.class, "loading custom font file " + f + " for font " + fontFamily);
					tfEntry.setTypeface(Typeface.createFromFile(f));
				} else {
					AppContext.logger().error(FormattedTextImpl.class, "no custom font file for font " + fontFamily);
                    // When no file exists, the platform is asked for a typeface by family name in
                    // the requested style.
                    tfEntry.setTypeface(Typeface.create(fontFamily, getTypefaceFontStyle(isBold, isItalic)));
				}
			}
			return tfEntry.getTypeface();
		}
		
	}
	
	/**
	 * Picks the span for a family, treating a null family as "Arial". A FontManager element gives
	 * a holder-based span that is resolved at draw time. Otherwise the cached or platform typeface
	 * is used, and only if that is null does a TypefaceSpan naming the family result.
	 */
	private static MetricAffectingSpan createTypefaceSpan(String fontFamily, boolean isBold, boolean isItalic, FontManager fontManager)
	{
		if(fontFamily == null) fontFamily = "Arial";
		
		MetricAffectingSpan fs;

		FontElement fe = fontManager.getFont(fontFamily, isBold, isItalic);
		if(fe == null)
		{
			//fontFamily specified that there should be such font, but it is not loaded
			Typeface customTF = createCustomTypeface(fontFamily, isBold, isItalic); 
			if(customTF == null)
			{
				fs = new TypefaceSpan(fontFamily);
			}
			else
			{
				fs = new CustomTypefaceSpan(customTF);
			}
		}
		else
		{
			fs = new CustomTypefaceSpan(fe.getFont());
		}
		return fs;
	}
	
	/**
	 * Resolves the same way as createTypefaceSpan but returns a typeface right away. It uses the
	 * FontManager font when its holder resolves, and otherwise the cached or file-based fallback,
	 * logging a warning for each miss.
	 */
	public static Typeface createTypeface(String fontFamily, boolean isBold, boolean isItalic, FontManager fontManager)
	{
		if(fontFamily == null) fontFamily = "Arial";
		
		Typeface tf;
		
		FontElement font = fontManager.getFont(fontFamily, isBold, isItalic);
		
		if(font != null)
		{
			tf = PlatformImpl.getTypeface(font.getFont());
			if(tf != null)
			{
				return tf;
			}
			AppContext.logger().warn(FormattedTextImpl.class, "no typeface loaded for font " + font.getFont().getFamilyName());
		}
		else
		{
			AppContext.logger().warn(FormattedTextImpl.class, "no font element for font " + fontFamily);
		}
		
		return createCustomTypeface(fontFamily, isBold, isItalic);
	}

    public static CharSequence preprocessText(CharSequence text, int layoutVersion)
    {
        if(layoutVersion >= 4 && text instanceof String)
        {
            String textStr = (String)text;
            if(textStr.indexOf('-') >= 0)
            {
                text = JOINED_HYPHEN.matcher(textStr).replaceAll("-\u200B");
            }
        }
        return text;
    }

    /**
     * Fixed-length styled string with the same setters as the outer class. Its text is
     * preprocessed once at construction, and span queries are cached by the parent string class.
     */
    static class FormattedStringImpl extends QueryCachingSpannableString implements IFormattedString
    {
        final int layoutVersion;

        public FormattedStringImpl(CharSequence text, int layoutVersion) {
            super(preprocessText(text, layoutVersion));
            this.layoutVersion = layoutVersion;
        }


        @Override
        public void setTextColor(int argbTextColor, int start, int end) {
            setSpan(new ForegroundColorSpan((GraphicsUtil.getColorValue(argbTextColor, 1f))), start, end, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        @Override
        public void setFontSize(float sizeDip, int start, int end) {
            setSpan(new FontSizeSpan(sizeDip), start, end, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Same line-height rule as the outer setFontSize.
            if (layoutVersion >= 4)
            {
                float lineSize = 1.2f * sizeDip;
                setSpan(new TextLineHeightSpan(sizeDip, lineSize, start, end), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        @Override
        public void setFontFamily(String fontFamily, boolean isBold, boolean isItalic, FontManager fontManager, int start, int end) {
            setSpan(createTypefaceSpan(fontFamily, isBold, isItalic, fontManager), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        @Override
        public void setUnderline(int start, int end) {
            setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        @Override
        public void setTextStyle(boolean bold, boolean italic, int istart, int iend) {
            setSpan(new StyleSpan(getTypefaceFontStyle(bold, italic)), istart, iend, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        @Override
        public void setAlign(String align, boolean rtl, int istart, int iend) {
            FormattedTextImpl.setAlign(this, align, rtl, istart, iend);
        }

        @Override
        public IFormattedString.FormatRenderBlock[] getRenderBlocks() {
            return getSpans(0, length(), IFormattedString.FormatRenderBlock.class);
        }

        @Override
        public IFormattedString.FormatRenderBlock createRenderBlock(CharSequence text, int start, int end) {
            QueryCachingSpannableString span = new QueryCachingSpannableString(text);
            IFormattedString.FormatRenderBlock ia = new IFormattedString.FormatRenderBlock(span, start, end);
            setSpan(ia, start, end, 0);
            return ia;
        }
    }

}
