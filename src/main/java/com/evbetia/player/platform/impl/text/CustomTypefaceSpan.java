/*
 * Makes a text range measure and draw with a chosen typeface, given either directly or as a font
 * holder that PlatformImpl resolves on each use. The draw and measure callbacks both run the same
 * apply step, so measured widths match what is drawn. That step turns on smoothing flags, swaps in
 * the typeface, and fakes any bold or italic that the paint asks for but the typeface lacks.
 */
package com.evbetia.player.platform.impl.text;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.widget.base.font.FontHolder;
import com.evbetia.player.platform.PlatformImpl;

public class CustomTypefaceSpan extends MetricAffectingSpan {
	
	private FontHolder typefaceHolder;
	private Typeface typeface;

	public CustomTypefaceSpan(Typeface typeface) {
		this.typeface = typeface;
	}

	public CustomTypefaceSpan(FontHolder typefaceHolder) {
		this.typefaceHolder = typefaceHolder;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		apply(ds);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		apply(paint);
	}

	/**
	 * Apply the custom typeface to the paint.
	 * 
	 * Styles requested by the paint's current typeface but missing in the custom one
	 * are faked (fake bold, skewed text for italic).
	 * 
	 * @param paint the paint to apply the typeface to
	 */
	private void apply(Paint paint) {
		paint.setSubpixelText(true);
		paint.setHinting(Paint.HINTING_ON);
		paint.setDither(true);
		paint.setLinearText(true);
		paint.setAntiAlias(true);
		
		Typeface tf = getTypeface();
		
		if(tf != null)
		{
			int oldStyle;
			Typeface old = paint.getTypeface();
	
			if (old == null) {
				oldStyle = 0;
			} else {
				oldStyle = old.getStyle();
			}
	
			// These are styles set on the old face but absent from the new one. For example, old
			// BOLD_ITALIC (3) over a BOLD face (1) gives 3 & ~1 = 2, so only italic is faked by
			// skewing.
			int fake = oldStyle & ~tf.getStyle();
	
			if ((fake & Typeface.BOLD) != 0) {
				paint.setFakeBoldText(true);
			}
	
			if ((fake & Typeface.ITALIC) != 0) {
				paint.setTextSkewX(-0.25f);
			}
	
			paint.setTypeface(tf);
		}
		else
		{
			// With no typeface, the paint keeps its current one, and the warning is logged only
			// when debug logging is on for this span.
			if(AppContext.logger().isDebug(this))
			{
				if(typefaceHolder == null)
				{
					AppContext.logger().warn(this,"no typeface loaded for span, using default");
				}
				else
				{
					AppContext.logger().warn(this,"no typeface '" + typefaceHolder.getFamilyName() + "' loaded for span, using default");
				}
			}
		}
	}
	
	public Typeface getTypeface()
	{
		Typeface result = typeface;
		// A direct typeface wins; the holder is looked up again on every call rather than stored.
		if(result == null && typefaceHolder != null)
		{
			result = PlatformImpl.getTypeface(typefaceHolder);
		}
		
		
		return result;
	}

}
