/*
 * Reads the camera's XML reply with SAX and returns the audience counts as a TruMediaCameraStatus.
 * Parsing walks a chain of handlers. On a start tag it cares about, each handler installs a child
 * handler on the shared XMLReader, and the child hands control back to its parent when its own end
 * tag closes. The path runs from Ad to Presence or Viewers, then General, Detailed, and Males or
 * Females, and ends at the Children, Adults and Seniors counts. These are written into the result
 * field, which parse copies at the end, and most unexpected elements are skipped whole by an
 * IgnoreHandler.
 */
package com.evbetia.player.app.event.camera.trumedia;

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

public class TruMediaParser implements IAudienceRresultParser {
	
	/**
	 * Counts for one sex; Males and Females add nothing and only name which sex a
	 * MaleFemaleHandler is filling.
	 */
	protected static class SexResult{
		public int children = 0;
		public int adults = 0;
		public int seniors = 0;
	}
	
	protected class Males extends SexResult{
	}
	
	protected class Females extends SexResult{
	}
	
	/**
	 * One block of the reply, presence or viewers, with both sexes created up front so the
	 * handlers can write into them without null checks.
	 */
	protected class PartialCameraResult {
		public Males males = null;
		public Females females = null;
		PartialCameraResult(){
			males = new Males();
			females = new Females();
		}
	}

	protected class Presence extends PartialCameraResult {
	}
	
	protected class Viewers extends PartialCameraResult {
	}
	
	protected class Result{
		public Presence presense = null;
		public Viewers viewers = null;
		
		Result(){
			presense = new Presence();
			viewers = new Viewers();
		}
	}
	
	/**
	 * Filled in place during parse and never reset, so if the same instance parses again, any
	 * count missing from the new reply keeps its earlier value.
	 */
	private Result result = new Result();
	
	/**
	 * Static and created on the first parse, then shared by every parser instance.
	 */
	private static SAXParser saxParser;
	private static SAXParserFactory saxParserFactory;
	
	@Override
	public TruMediaCameraStatus parse(InputStream is) throws ParserConfigurationException, SAXException, IOException {
		
		if(saxParserFactory == null){
			saxParserFactory = SAXParserFactory.newInstance();
			// Do not resolve external entities from the camera response
			try {
				saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// parser does not support these features
			}
		}

		if(saxParser == null){
			saxParser = saxParserFactory.newSAXParser();
		}

		// The handlers swap the content handler on this reader, the one the parse call below
		// drives, and that is how control moves between levels.
		XMLReader xmlReader = saxParser.getXMLReader();
		saxParser.parse(is, new RootHandler(xmlReader));
		
		// The status copies the int counts, so later changes to result do not reach it.
		return new TruMediaCameraStatus(result);
	}

	
	/**
	 * Base for every nested handler. It ignores content by default and, when an element whose
	 * qualified name equals endTag closes, gives the reader back to parentHandler.
	 */
	private static class SubHandler extends DefaultHandler {

		protected final XMLReader xmlReader;
		private final String endTag;
		private final DefaultHandler parentHandler;
		
		SubHandler(XMLReader xmlReader, String endTag, DefaultHandler parentHandler) {
			this.endTag = endTag;
			this.parentHandler = parentHandler;
			this.xmlReader = xmlReader;
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
		}

		@Override
		public void characters(char[] ch,
				int start,
				int length)
						throws SAXException{
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException{
			if (qName.equals(endTag)) {
				xmlReader.setContentHandler(parentHandler);
			}
		}
	}


	private class RootHandler extends DefaultHandler{

		XMLReader xmlReader;

		RootHandler(XMLReader xmlReader){
			this.xmlReader = xmlReader;
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// PROM gets no handler of its own, so its children still reach this handler; any other
			// top-level element is skipped along with its contents.
			if(qName.equals("Ad")) {
				xmlReader.setContentHandler(new AdHandler(xmlReader, "Ad", this));
			} else if (!qName.equals("PROM")){
				xmlReader.setContentHandler(new IgnoreHandler(xmlReader, qName, this));
			}
		}
	}
	
	/**
	 * Reads one Males or Females block; the flags mark which count element is open, so only text
	 * inside Children, Adults or Seniors is collected.
	 */
	private class MaleFemaleHandler extends SubHandler{

		boolean children = false;
		boolean adults = false;
		boolean seniors = false;

		StringBuilder text = new StringBuilder();

		SexResult sexResult = null;

		MaleFemaleHandler(final XMLReader xmlReader, final String endTag, final DefaultHandler parentHandler, SexResult sr) {
			super(xmlReader, endTag, parentHandler);
			this.sexResult = sr;
		}

		@Override
		public void startElement(String uri,
				String localName,
				String qName,
				Attributes attributes)
						throws SAXException {

			// Clears text left over from the previous element, so each count starts from an empty
			// buffer.
			text.setLength(0);
			if(qName.equals("Children")){
				children = true;
			}else if(qName.equals("Adults")){
				adults = true;
			}else if(qName.equals("Seniors")){
				seniors = true;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException{

			// Runs first, so closing the Males or Females tag hands control back to the
			// DetailedHandler; that tag matches none of the names below.
			super.endElement(uri, localName, qName);

			// The collected text must parse as an int, or NumberFormatException ends the parse.
			if(qName.equals("Children")){
				// An empty element leaves the count unchanged; for example, <Adults>7</Adults>
				// sets adults to 7.
				if(text.length() > 0){
					sexResult.children = Integer.parseInt(text.toString());
				}
				children = false;
			}else if(qName.equals("Adults")){
				if(text.length() > 0){
					sexResult.adults = Integer.parseInt(text.toString());
				}
				adults = false;
			}else if(qName.equals("Seniors")){
				if(text.length() > 0){
					sexResult.seniors = Integer.parseInt(text.toString());
				}
				seniors = false;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException{

			if(children || adults || seniors){
				// The text is collected here and parsed at the closing tag. Text
				// outside the three elements is ignored.
				text.append(ch, start, length);
			}
		}
	}
	
	/**
	 * Inside Detailed, sends Males and Females to their own MaleFemaleHandler; other elements get
	 * no handler of their own and are passed over.
	 */
	private class DetailedHandler extends SubHandler{

		PartialCameraResult partialCameraResult;

		DetailedHandler(final XMLReader xmlReader, final String endTag, final DefaultHandler parentHandler, PartialCameraResult pcr) {
			super(xmlReader, endTag, parentHandler);

			this.partialCameraResult = pcr;
		}

		@Override
		public void startElement(String uri,
				String localName,
				String qName,
				Attributes attributes)
						throws SAXException {

			if(qName.equals("Males")){
				xmlReader.setContentHandler(new MaleFemaleHandler(xmlReader, "Males", this, partialCameraResult.males));
			}else if(qName.equals("Females")){
				xmlReader.setContentHandler(new MaleFemaleHandler(xmlReader, "Females", this, partialCameraResult.females));
			}
		}
	}

	/**
	 * Inside General only Detailed is read; any other child is skipped whole through an
	 * IgnoreHandler.
	 */
	private class GeneralHandler extends SubHandler{

		PartialCameraResult partialCameraResult;

		GeneralHandler(XMLReader xmlReader, String endTag, DefaultHandler parentHandler, PartialCameraResult pcr) {
			super(xmlReader, endTag, parentHandler);

			this.partialCameraResult = pcr;
		}

		@Override
		public void startElement(String uri,
				String localName,
				String qName,
				Attributes attributes)
						throws SAXException {

			if(qName.equals("Detailed")){
				xmlReader.setContentHandler(new DetailedHandler(xmlReader, "Detailed", this, partialCameraResult));
			}else{
				xmlReader.setContentHandler(new IgnoreHandler(xmlReader, qName, this));
			}
		}
	}

	/**
	 * Handles one Presence or Viewers block and writes into the PartialCameraResult it is given;
	 * only its General child is read.
	 */
	private class PartialCameraResultHandler extends SubHandler{

		PartialCameraResult partialCameraResult;

		PartialCameraResultHandler(XMLReader xmlReader, String endTag, DefaultHandler parentHandler, PartialCameraResult pcr) {
			super(xmlReader, endTag, parentHandler);

			this.partialCameraResult = pcr;
		}

		@Override
		public void startElement(String uri,
				String localName,
				String qName,
				Attributes attributes)
						throws SAXException {

			if(qName.equals("General")){
				xmlReader.setContentHandler(new GeneralHandler(xmlReader, "General", this, partialCameraResult));
			}else{
				xmlReader.setContentHandler(new IgnoreHandler(xmlReader, qName, this));
			}
		}
	}

	private class AdHandler extends SubHandler{

		AdHandler(XMLReader xmlReader, String endTag, DefaultHandler parentHandler) {
			super(xmlReader, endTag, parentHandler);
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {

			if(qName.equals("Presence")){
				// Presence counts go to result.presense and Viewers counts to result.viewers, the
				// two halves that TruMediaCameraStatus copies.
				xmlReader.setContentHandler(new PartialCameraResultHandler(xmlReader, "Presence", this, result.presense));
			}else if(qName.equals("Viewers")){
				xmlReader.setContentHandler(new PartialCameraResultHandler(xmlReader, "Viewers", this, result.viewers));
			}else{
				xmlReader.setContentHandler(new IgnoreHandler(xmlReader, qName, this));
			}
		}
	}

	/**
	 * Adds nothing to SubHandler: it drops every event until the element it was opened for closes.
	 */
	private class IgnoreHandler extends SubHandler{
		IgnoreHandler(XMLReader xmlReader, String endTag, DefaultHandler parentHandler) {
			super(xmlReader, endTag, parentHandler);
		}
	}
}
