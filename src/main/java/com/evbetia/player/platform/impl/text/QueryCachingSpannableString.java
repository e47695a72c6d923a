package com.evbetia.player.platform.impl.text;

import android.text.SpanWatcher;
import android.text.SpannableString;
import android.text.TextWatcher;

/**
 * SpannableString whose getSpans results are cached by range and type.
 */
public class QueryCachingSpannableString extends SpannableString {

    SpanCache spanCache;

    TextWatcher[] emptyTextWatchers;

    SpanWatcher[] emptySpanWatchers;

    public QueryCachingSpannableString(CharSequence source) {
        super(source);
    }

    @Override
    public<T> T[] getSpans( int start, int end, Class<T> type ) {
        // watcher queries always get an empty result
        if(type == SpanWatcher.class) {
            if(emptySpanWatchers == null) {
                emptySpanWatchers = new SpanWatcher[0];
            }
            return (T[])emptySpanWatchers;
        }
        if(type == TextWatcher.class) {
            if(emptyTextWatchers == null) {
                emptyTextWatchers = new TextWatcher[0];
            }
            return (T[])emptyTextWatchers;
        }

        // The cache is created on first query and is dropped whenever a span is set or removed.
        // Cached arrays are returned as they are and shared between callers.
        if(spanCache == null) {
            spanCache = new SpanCache();
        }
        T[] result = spanCache.get(start, end, type);
        if(result == null) {
            result = super.getSpans(start, end, type);
            spanCache.put(start, end, type, result);
        }

        return result;
    }

    @Override
    public void setSpan(Object what, int start, int end, int flags) {
        super.setSpan(what, start, end, flags);
        spanCache = null;
    }

    @Override
    public void removeSpan(Object what) {
        super.removeSpan(what);
        spanCache = null;
    }
}
