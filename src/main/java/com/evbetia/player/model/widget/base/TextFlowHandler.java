/*
 * Builds one formatted text from a text-flow XML document as a SAX handler. startDocument creates
 * a fresh element stack and IFormattedText, so it must run before any other callback. Each start
 * tag gets a pooled TextFlowElement whose format copies the enclosing element's values, overridden
 * by any non-empty attributes. Character data is appended unformatted. A span's format is applied
 * later, when the next span starts, when its paragraph ends, or at endDocument. A paragraph's
 * alignment is applied when it closes.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.model.widget.base.font.FontManager;
import com.evbetia.player.util.ArrayWrapper;

import java.util.Stack;

import org.apache.logging.log4j.util.Strings;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class TextFlowHandler extends DefaultHandler {

	/**
	 * One open element. The format instance is final, so a pooled element keeps its TextFormatData
	 * and only has it cleared and refilled.
	 */
	static class TextFlowElement{
		public TextFlowElement(String name, TextFormatData format){
			this.name = name;
			textFormat = format;
		}
		public String name;
		public boolean isSpan = false;
		public boolean isParagraph;
		
		/**
		 * Length of content when the element opened; formatting later covers from here to the
		 * then-current end.
		 */
		public int contentStart;
		public final TextFormatData textFormat;
	}
	final FontManager fontManager;
	final int textLayoutVersion;
	
	public TextFlowHandler(FontManager fontManager, int textLayoutVersion, ScaleTransform textScale) {
		this.fontManager = fontManager;
		this.textLayoutVersion = textLayoutVersion;
		this.textScale = textScale;
	}

	/**
	 * Null until startDocument, so getContent returns "" before parsing.
	 */
	IFormattedText content;
	Stack<TextFlowElement> elements;
	/**
	 * Span whose format is still pending. endElement does not release it, because finishSpan still
	 * needs its start offset and format.
	 */
	TextFlowElement lastSpan;
	
	/**
	 * Either the first root element's format or a lazily built one. deallocateElement never pools
	 * the element holding it, so it is never cleared.
	 */
	TextFormatData defaultFormat;
	final ScaleTransform textScale;
	/**
	 * Released elements used as a stack: deallocateElement writes at the old size and
	 * allocateElement takes the last entry.
	 */
	ArrayWrapper<TextFlowElement> availableElements = new ArrayWrapper<TextFlowElement>(4, TextFlowElement.class);
	
	@Override
	public void startDocument() {
		elements = new Stack<TextFlowElement>();
		content = IFormattedText.FACTORY.create(textLayoutVersion);
	}
	
	@Override
	public void endDocument() {
		finishSpan();
	}
	
	public CharSequence getContent(){
		return content == null ? "" : content;
	}
	
	/**
	 * If called before the first start tag, the format created here stays the default, because
	 * startElement only sets it while it is null.
	 */
	public TextFormatData getDefaultFormat(){
		if(defaultFormat == null){
			defaultFormat = new TextFormatData();
			defaultFormat.verticalAlign = "top";
		}
		return defaultFormat;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		TextFormatData parentFormat;
		// Without namespace processing SAX may report an empty local name, so the qualified name
		// is used.
		localName = localName == null || localName.isEmpty() ? qName : localName;
		// Starting a new span closes the pending one, so its range also takes in any text between
		// its end tag and here.
		if (lastSpan != null && localName.equals("span"))
			finishSpan();
		if(!elements.isEmpty()) parentFormat = elements.peek().textFormat;
		else{
			// The root inherits from a cleared format, so attributes it lacks stay null.
			parentFormat = new TextFormatData();
			parentFormat.clear();
		}
		TextFlowElement el = allocateElement(localName, attributes, parentFormat);
		
		if(elements.isEmpty() && defaultFormat == null)
			defaultFormat = el.textFormat;
		elements.push(el);
		// The start is recorded before a tab is appended, so the tab falls inside this element's
		// range.
		el.contentStart = content.length();
		
		switch(el.name){
			case "span":
				el.isSpan = true;
				lastSpan = el;
				break;
			case "p":
				el.isParagraph = true;
				break;
			case "tab":
				content.append('\t');
				break;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		String strVal = new String(ch, start, length);
		content.append(strVal);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) {
		localName = localName == null || localName.isEmpty() ? qName : localName;
		// The pop happens before the check, so a mismatched end tag still removes the top element
		// before the exception.
		TextFlowElement element = elements.pop();
		if(!element.name.equals(localName)){
			throw new RuntimeException("inconsistent xml, expected end of " + element.name + ", got " + localName);
		}
		// Order matters: the newline is appended first so the pending span and the paragraph
		// alignment both cover it.
		if(element.name.equals("p")){
			content.append('\n');
			finishSpan();
			finishParagraph(element);
		}
		// Spans stay allocated until finishSpan releases them; all other elements go back to the
		// pool now.
		if(!element.isSpan)
			deallocateElement(element);
	}

	private void finishSpan(){
		if(lastSpan != null){
			// format returns early when from equals length, so an empty span gets a zero-width
			// space to carry its format.
			if(content.length() - lastSpan.contentStart == 0) content.append('\u200B');
			// false skips alignment here; finishParagraph aligns the whole paragraph instead.
			lastSpan.textFormat.format(content, lastSpan.contentStart, fontManager, false);
			
			deallocateElement(lastSpan);
			lastSpan = null;
		}
	}
	
	private void finishParagraph(TextFlowElement element){
		element.textFormat.formatAlignment(content, element.contentStart);
	}
	
	private void deallocateElement(TextFlowElement element){
		if(element != null && element.textFormat != defaultFormat){
			int capacity = availableElements.getSize();
			// Clearing here lets allocateElement assume a blank format apart from its scale, which
			// clear leaves in place.
			element.textFormat.clear();
			availableElements.setSize(capacity + 1, true);
			availableElements.getData()[capacity] = element;
		}
	}
	
	/**
	 * New formats get textScale; reused ones keep the scale they were given when first created.
	 * Every format field is reassigned from the attribute or the parent.
	 */
	private TextFlowElement allocateElement(String name, Attributes attributes, TextFormatData parentFormat){
		int capacity = 0;
		TextFormatData f;
		TextFlowElement ret;
		if(availableElements.getSize() == 0){
			f = new TextFormatData();
			f.setScale(textScale);
			ret = new TextFlowElement(name, f);
		} else {
			capacity = availableElements.getSize() - 1;
			ret = availableElements.getData()[capacity];
			availableElements.setSize(capacity, false);
			f = ret.textFormat;
			ret.name = name;
		}

		f.textDirection = getValue(attributes, "direction", parentFormat.textDirection);
		f.textColor = getIntValue(attributes, "color", parentFormat.textColor);
		f.textAlign = getValue(attributes, "textAlign", parentFormat.textAlign);
		f.textDecoration = getValue(attributes, "textDecoration", parentFormat.textDecoration);
		f.verticalAlign = getValue(attributes, "verticalAlign", parentFormat.verticalAlign);
		f.fontFamily = getValue(attributes, "fontFamily", parentFormat.fontFamily);
		f.fontStyle = getValue(attributes, "fontStyle", parentFormat.fontStyle);
		f.fontWeight = getValue(attributes, "fontWeight", parentFormat.fontWeight);
		f.setUnscaledFontSize(getFloatValue(attributes, "fontSize", parentFormat.getFontSize()));
		
		// Resets flags left over from a reused element.
		ret.isSpan = false;
		ret.isParagraph = false;
		return ret;
	}

	private static String getValue(Attributes attributes, String name, String defaultVal) {
		String val = attributes.getValue(name);
		// An empty attribute value counts as absent and yields the parent's value.
		return val != null && val.length() > 0 ? val : defaultVal;
	}

	/**
	 * "#FF0000" parses in radix 16 to 16711680, "0x10" to 16 and "12" to 12. Eight-digit hex
	 * values above 7FFFFFFF overflow int and fail to parse. Any parse failure logs a warning and
	 * returns defaultVal.
	 */
	private static Integer getIntValue(Attributes attributes, String name, Integer defaultVal) {
		String val = getValue(attributes, name, null);
		
		if (!Strings.isBlank(val)) {
			try {
				int radix = 10;
				
				if (val.startsWith("#")) {
					val = val.substring(1);
					radix = 16;
				} else if (val.startsWith("0x")) {
					val = val.substring(2);
					radix = 16;
				}
				defaultVal = Integer.parseInt(val, radix);
			} catch (NumberFormatException e) {
				AppContext.logger().warn(TextFlowHandler.class, "incorrect int attribute " +name + " value " + val);
			}
		}
		return defaultVal;
	}

	/**
	 * Blank or unparseable input returns defaultVal; an unparseable value also logs a warning.
	 */
	private static Float getFloatValue(Attributes attributes, String name, Float defaultVal) {
		String val = getValue(attributes, name, null);

		if (!Strings.isBlank(val)) {
			try {
				return Float.parseFloat(val);
			} catch (NumberFormatException e) {
				AppContext.logger().warn(TextFlowHandler.class, "incorrect number attribute " +name + " value " + val);
			}
		}
		return defaultVal;
	}
}
