/*
 * Builds formatted text objects for the model layer and reduces HTML to plain text. Overloads
 * without a layout version pass -1, which is below 4, so that text gets no hyphen break points and
 * no line-height spans.
 */
package com.evbetia.player.platform.impl.text;

import android.text.Html;

import com.evbetia.player.model.text.IFormattedString;
import com.evbetia.player.model.text.IFormattedText;

public class FormattedTextFactoryImpl implements IFormattedText.TextFactory {

	@Override
	public IFormattedText create(int layoutVersion) {
		return new FormattedTextImpl(layoutVersion);
	}

	@Override
	public IFormattedText create(CharSequence text, int layoutVersion) {
		return new FormattedTextImpl(text, layoutVersion);
	}

    @Override
    public IFormattedText create(CharSequence text) {
        return new FormattedTextImpl(text, -1);
    }

	@Override
	public IFormattedString createString(CharSequence text, int layoutVersion) {
		return new FormattedTextImpl.FormattedStringImpl(text, layoutVersion);
	}

    @Override
    public IFormattedString createString(CharSequence text) {
        return new FormattedTextImpl.FormattedStringImpl(text, -1);
    }

	@Override
	public String htmlToText(String html) {
		// Html.fromHtml parses the markup, and toString keeps only the characters, dropping all
		// styling.
		return Html.fromHtml(html).toString();
	}

	

}
