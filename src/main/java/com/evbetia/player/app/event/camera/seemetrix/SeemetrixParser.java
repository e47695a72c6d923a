/*
 * Reads a camera's XML audience report with SAX into a tree of counters and returns it as a
 * SeemetrixCameraStatus. Parsing runs as a stack of content handlers. When a handler meets a child
 * element it cares about, it installs a new handler for that element on the XMLReader. That
 * handler puts its parent back when the element's end tag arrives. The kept path runs from result,
 * through presence or viewers, detailed, and males or females, down to the children, youngs,
 * adults and seniors counts. Other elements under the root, result, presence and viewers are
 * skipped by an IgnoreHandler.
 */
package com.evbetia.player.app.event.camera.seemetrix;

import com.evbetia.player.app.event.camera.IAudienceRresultParser;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SeemetrixParser implements IAudienceRresultParser {

	/**
	 * Shared by all instances and created lazily on the first parse; the same parser is then
	 * reused by every later call.
	 */
	private static SAXParserFactory saxParserFactory;
	private static SAXParser saxParser;
	/**
	 * The handlers fill this in place during parse; there is one Result per SeemetrixParser
	 * instance.
	 */
	private Result result = new Result();

	private class ResultHandler extends SubHandler {

		ResultHandler(XMLReader reader, String endTag,
				DefaultHandler parentHandler) {
			super(reader, endTag, parentHandler);
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if(qName.equals("presence")){
				xmlReader.setContentHandler(new PartialCameraResultHandler(xmlReader, "presence", this, result.presense));
			}else if(qName.equals("viewers")){
				xmlReader.setContentHandler(new PartialCameraResultHandler(xmlReader, "viewers", this, result.viewers));
			}else{
				// The tag name is passed as the end tag, so everything up to the matching close is
				// swallowed.
				xmlReader.setContentHandler(new IgnoreHandler(xmlReader,qName, this));
			}
		}
	}

	/**
	 * Four counters per sex; any count the XML omits stays 0.
	 */
	protected static class SexResult  {
		public int children = 0;
		public int youngs = 0;
		public int adults = 0;
		public int seniors = 0;

	}
	protected class Result {
		public Presence presense = null;
		public Viewers viewers = null;
		
		Result(){
			presense = new Presence();
			viewers = new Viewers();
		}
	}
	protected class Viewers extends PartialCameraResult{
		protected Viewers() {
			super();
		}
	}
	protected class Presence extends PartialCameraResult{
		protected Presence() {
			super();
		}
	}
	protected class PartialCameraResult  {
		public Males males = null;
		public Females females = null;

		PartialCameraResult(){
			males = new Males();
			females = new Females();
		}
	}

	protected class Females extends SexResult{
	}
	protected class Males extends SexResult{

	}

	public SeemetrixParser() {
	}

	@Override
	public SeemetrixCameraStatus parse(InputStream is) throws ParserConfigurationException, SAXException, IOException {
		if (saxParserFactory == null) {
			saxParserFactory = SAXParserFactory.newInstance();
			// camera results never need external entities
			try {
				saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// the parser does not support these features
			}
		}

		if (saxParser == null) {
			saxParser = saxParserFactory.newSAXParser();
		}

		// parse
		XMLReader xmlReader = saxParser.getXMLReader();

		// The handlers swap themselves on xmlReader, the reader this SAXParser drives, so parsing
		// starts at root and moves down the handler stack from there.
		RootHandler root = new RootHandler(xmlReader);
		saxParser.parse(is, root);

		return new SeemetrixCameraStatus(result);
	}

	/**
	 * Base of the handler stack: endTag names the element this handler covers, and parentHandler
	 * is restored when that element closes. By default, text and child elements are ignored.
	 */
	private static class SubHandler extends DefaultHandler {
		protected final XMLReader xmlReader;
		private final String endTag;
		private final DefaultHandler parentHandler;

		SubHandler(XMLReader xmlReader, String endTag,
				DefaultHandler parentHandler) {
			super();
			this.endTag = endTag;
			this.parentHandler = parentHandler;
			this.xmlReader = xmlReader;
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// Compares qualified names only; on a match, events from the next element onward go
			// back to the parent.
			if (qName.equals(endTag)) {
				xmlReader.setContentHandler(parentHandler);
			}
		}

		@Override
		public void characters(char ch[], int start, int length)
				throws SAXException {
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {

		}

	}

	/**
	 * Adds nothing to SubHandler, so it drops every event until its end tag reinstalls the parent.
	 */
	private class IgnoreHandler extends SubHandler {
		IgnoreHandler(XMLReader reader, String endTag,
				DefaultHandler parentHandler) {
			super(reader, endTag, parentHandler);
		}
	}

	/**
	 * Collects the four counts for one sex. Each flag is true while its count element is open, so
	 * characters buffers only the text inside those elements.
	 */
	private class MaleFemaleHandler extends SubHandler {


		boolean children = false;
		boolean adults = false;
		boolean seniors = false;
		boolean youngs = false;
		SexResult sexResult = null;
		private final StringBuilder text = new StringBuilder();

		MaleFemaleHandler(XMLReader reader, String endTag,
				DefaultHandler parentHandler, SexResult sexResult) {
			super(reader, endTag, parentHandler);
			this.sexResult = sexResult;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Clears the buffer at each child start so that text from one count never runs into
			// the next.
			text.setLength(0);
			if(qName.equals("children")){
				children = true;
			}else if(qName.equals("youngs")){
				youngs  = true;
			}else if(qName.equals("adults")){
				adults  = true;
			}else if(qName.equals("seniors")){
				seniors  = true;
			}

		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// Called first so the parent is reinstalled when males or females closes; none of the
			// checks below match those tags.
			super.endElement(uri, localName, qName);
			if(qName.equals("children")){
				// An empty element leaves the count at its default 0; for <children>4</children>
				// the buffer holds 4, so children becomes 4.
				if(text.length() > 0) this.sexResult.children = Integer.parseInt(text.toString());
				children = false;
			}
			if(qName.equals("youngs")){
				if(text.length() > 0) this.sexResult.youngs = Integer.parseInt(text.toString());
				youngs  = false;
			}else if(qName.equals("adults")){
				if(text.length() > 0) this.sexResult.adults = Integer.parseInt(text.toString());
				adults  = false;
			}else if(qName.equals("seniors")){
				if(text.length() > 0) this.sexResult.seniors = Integer.parseInt(text.toString());
				seniors  = false;
			}
		}


		@Override
		public void characters(char ch[], int start, int length) throws SAXException {
			// Text that is not a bare integer, including surrounding whitespace, throws
			// NumberFormatException out of parse. SAX may deliver one text node in several chunks;
			// the chunks are collected and parsed at the count element's end tag.
			if(children || youngs || adults || seniors){
				text.append(ch, start, length);
			}
		}


	}
	/**
	 * Routes males and females to their SexResult; other elements stay with this handler, whose
	 * base methods do nothing with them.
	 */
	private class DetailedHandler extends SubHandler {


		PartialCameraResult partialCameraResult;

		DetailedHandler(XMLReader reader, String endTag,
				DefaultHandler parentHandler, PartialCameraResult partialCameraResult) {
			super(reader, endTag, parentHandler);
			this.partialCameraResult = partialCameraResult;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if(qName.equals("males")){
				xmlReader.setContentHandler(new MaleFemaleHandler(xmlReader,"males", this, partialCameraResult.males));
			}else if(qName.equals("females")){
				xmlReader.setContentHandler(new MaleFemaleHandler(xmlReader,"females", this, partialCameraResult.females));
			}
		}
	}

	private class PartialCameraResultHandler extends SubHandler {


		PartialCameraResult partialCameraResult;

		PartialCameraResultHandler(XMLReader reader, String endTag,
				DefaultHandler parentHandler, PartialCameraResult partialCameraResult) {
			super(reader, endTag, parentHandler);
			this.partialCameraResult = partialCameraResult;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Only the detailed branch is read; any sibling element is skipped through an
			// IgnoreHandler.
			if(qName.equals("detailed")){
				xmlReader.setContentHandler(new DetailedHandler( xmlReader,"detailed", this, partialCameraResult));
			}else{
				xmlReader.setContentHandler(new IgnoreHandler(xmlReader,qName, this));
			}
		}
	}

	/**
	 * The document element must be result for any counts to be read; any other root is skipped to
	 * its end tag.
	 */
	private class RootHandler extends DefaultHandler {
		XMLReader xmlReader;

		RootHandler(XMLReader xmlReader) {
			this.xmlReader = xmlReader;
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if (qName.equals("result")) {
				xmlReader.setContentHandler(new ResultHandler(xmlReader, "result", this));
			} else {
				xmlReader.setContentHandler(new IgnoreHandler(xmlReader,qName, this));
			}
		}
	}


}
