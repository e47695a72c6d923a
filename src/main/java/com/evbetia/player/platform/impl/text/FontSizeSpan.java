/*
 * Sets the text size of a range for both measuring and drawing. With the dip flag the size is
 * multiplied by the paint's density, so 12 at density 2 gives 24; the one-argument constructor
 * applies the size unscaled.
 */
package com.evbetia.player.platform.impl.text;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class FontSizeSpan extends MetricAffectingSpan {
	
	private final float mSize;
	private final boolean mDip;
	
	public FontSizeSpan(float size)
	{
		this(size, false);
	}
	
	public FontSizeSpan(float size, boolean dip)
	{
		super();
		mSize = size;
		mDip = dip;
	}
	
	@Override
	public void updateDrawState(TextPaint ds) {
		if(mDip)
		{
			ds.setTextSize(mSize * ds.density);
		}
		else
		{
			ds.setTextSize(mSize);
		}
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		if(mDip)
		{
			paint.setTextSize(mSize * paint.density);
		}
		else
		{
			paint.setTextSize(mSize);
		}
	}

}
