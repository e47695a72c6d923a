/*
 * Extends the formatted string into editable text that supports replacing, inserting and
 * appending, and carries a layout version. Instances come from the TextFactory that the platform
 * supplies.
 */
package com.evbetia.player.model.text;

import com.evbetia.player.platform.Platform;

public interface IFormattedText extends IFormattedString, CharSequence, Appendable {
	/**
	 * Evaluated once, when the interface is first initialized, so Platform.INSTANCE must already
	 * be set by then.
	 */
	static TextFactory FACTORY = Platform.INSTANCE.textFactory();
	public IFormattedText replaceAt(int start, int end, CharSequence seq);
	public IFormattedText insertAt(int pos, CharSequence seq);
	
	@Override
	public Appendable append(char c);
	@Override
	public Appendable append(CharSequence seq);
	public int getLayoutVersion();
	
	public interface TextFactory {
		public IFormattedText create(CharSequence xmlOrPlain);
		public IFormattedText create(CharSequence xmlOrText, int layoutVersion);
		public IFormattedText create(int layoutVersion);
		
		public IFormattedString  createString(CharSequence xmlOrPlain);
		public IFormattedString  createString(CharSequence xmlOrText, int layoutVersion);
		
		public String htmlToText(String html);
	}
}
