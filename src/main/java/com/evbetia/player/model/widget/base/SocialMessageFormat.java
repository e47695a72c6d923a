package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.model.widget.base.font.FontManager;

import java.util.regex.Pattern;

/**
 * Extra formats for the parts of a social message: hashtags, mentions and links. Each format
 * set in the content is applied over the message's own format wherever its pattern matches.
 */
public class SocialMessageFormat extends ModelData implements TextFormatData.IContentFormatter
{
	/**
	 * "#tag" and "@user" count only when no word character comes right before them, so
	 * "a@b.com" holds no mention. Word characters include letters of any script.
	 */
	static final Pattern HASHTAG_PATTERN = Pattern.compile("(?<!\\w)#\\w+", Pattern.UNICODE_CHARACTER_CLASS);
	static final Pattern MENTION_PATTERN = Pattern.compile("(?<!\\w)@\\w+", Pattern.UNICODE_CHARACTER_CLASS);
	static final Pattern LINK_PATTERN = Pattern.compile("https?://\\S+");

	@Expose
	TextFormatData hashtagFormat;

	@Expose
	TextFormatData mentionFormat;

	@Expose
	TextFormatData linkFormat;

	/**
	 * True when no format is set or every format set is empty.
	 */
	public boolean isEmpty()
	{
		return isEmpty(hashtagFormat) && isEmpty(mentionFormat) && isEmpty(linkFormat);
	}

	private static boolean isEmpty(TextFormatData format)
	{
		return format == null || format.isEmpty();
	}

	/**
	 * Content that is not formatted text yet is wrapped into formatted text first. Links are
	 * formatted last, so a "#" inside a link keeps the link format. The message format must not
	 * be null: only what differs from it is applied.
	 */
	@Override
	public CharSequence apply(CharSequence content, TextFormatData format, FontManager fontManager)
	{
		IFormattedText text = content instanceof IFormattedText ? (IFormattedText) content : IFormattedText.FACTORY.create(content);
		String plain = text.toString();
		applyFormat(hashtagFormat, HASHTAG_PATTERN, text, plain, format, fontManager);
		applyFormat(mentionFormat, MENTION_PATTERN, text, plain, format, fontManager);
		applyFormat(linkFormat, LINK_PATTERN, text, plain, format, fontManager);
		return text;
	}

	private static void applyFormat(TextFormatData partFormat, Pattern pattern, IFormattedText text, String plain,
			TextFormatData format, FontManager fontManager)
	{
		if (!isEmpty(partFormat))
		{
			partFormat.applyFormat(pattern, text, plain, format, fontManager);
		}
	}

	public void setScale(ScaleTransform scale)
	{
		if (hashtagFormat != null)
			hashtagFormat.setScale(scale);
		if (mentionFormat != null)
			mentionFormat.setScale(scale);
		if (linkFormat != null)
			linkFormat.setScale(scale);
	}
}
