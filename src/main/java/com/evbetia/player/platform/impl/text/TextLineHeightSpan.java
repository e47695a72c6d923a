/*
 * Forces a fixed line height on lines that overlap a stored character range, by rewriting the
 * line's ascent and descent from the span's own font size. A per-paint record of the last line
 * lets several spans on one line combine into the tallest extent instead of the last span winning.
 */
package com.evbetia.player.platform.impl.text;

import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.LineHeightSpan;

import java.util.Map;
import java.util.WeakHashMap;

import org.apache.commons.lang3.NotImplementedException;

public class TextLineHeightSpan implements LineHeightSpan.WithDensity {

    private static class MetricData
    {
        int lineV = -1;
        CharSequence text;
        int lineEnd;
        int ascent;
        int descent;
    }

    /**
     * Weak keys let a record disappear once its paint is garbage-collected.
     */
    private static final Map<TextPaint, MetricData> lastMetricData = new WeakHashMap<TextPaint, MetricData>();

    private final float fontSize;
    private final float lineHeight;
    /**
     * The range is fixed at creation and compared with each line's start and end.
     */
    private final int start;
    private final int end;

    public TextLineHeightSpan(float fontSize, float lineHeight, int start, int end) {
        this.fontSize = fontSize;
        this.lineHeight = lineHeight;
        this.start = start;
        this.end = end;
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm, TextPaint paint) {
        // Skips lines with empty metrics and lines wholly outside the stored range.
        if(fm.descent - fm.ascent <= 0 || start > this.end || end < this.start) return;
        MetricData lastDate = lastMetricData.get(paint);
        if(lastDate == null)
        {
            lastDate = new MetricData();
            lastMetricData.put(paint, lastDate);
        }

        // This changes the paint's own text size so that it can measure this span's font.
        paint.setTextSize(fontSize);
        Paint.FontMetrics tfm = paint.getFontMetrics();
        float fontHeight = (tfm.descent - tfm.ascent);
        float space = lineHeight - fontHeight;
        if(fontHeight > 0)
        {
            // Splits the spare space evenly above and below. For example, ascent -9.3, descent 2.4
            // and line height 12 give space 0.3, ha = ceil(-9.45) = -9 and hd = floor(3) = 3,
            // which makes a 12-unit line.
            int ha = (int)Math.ceil(tfm.ascent - space / 2f);
            int hd = (int)Math.floor(ha + lineHeight);


            // on the same line keep the largest extent of all spans
            if(lastDate.lineV != v || lastDate.text != text || lastDate.lineEnd != end)
            {
                fm.ascent = ha;
                fm.descent = hd;
            }
            else
            {
                fm.ascent = Math.min(ha, lastDate.ascent);
                fm.descent = Math.max(hd, lastDate.descent);
            }
            // Stored so that the next span on the same line, matched by its top v, text and line
            // end, merges with this one.
            lastDate.ascent = fm.ascent;
            lastDate.descent = fm.descent;
            lastDate.lineV = v;
            lastDate.text = text;
            lastDate.lineEnd = end;
        }
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {
        throw new NotImplementedException("plain line height is not implemented");
    }
}
