/*
 * Ends parsing early, on purpose, once the item limit is reached.
 */
package com.evbetia.player.model.widget.rss;

import org.xml.sax.SAXException;

public class RssParseEndException extends SAXException {
	private static final long serialVersionUID = 1L;
}
