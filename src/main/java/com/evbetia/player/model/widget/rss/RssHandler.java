/*
 * Builds an RssFeed from SAX events for RSS or Atom-style XML. startDocument creates the feed, and
 * each item or entry start tag adds a new RssItem; media RSS content tags can supply the item's
 * image. characters fills one shared text buffer, and endElement trims that buffer and routes it
 * either to feed fields or, through itemSetters keyed by lower-cased tag name, to the current
 * item. Once maxElements items exist, the next item start ends parsing by throwing
 * RssParseEndException.
 */
package com.evbetia.player.model.widget.rss;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.MediaType;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RssHandler extends DefaultHandler {
	/**
	 * Writes one item-level tag's trimmed text onto an RssItem; instances are static and shared
	 * through itemSetters.
	 */
	private interface ItemFieldSetter {
		void set(RssItem item, String text);
	}

	/**
	 * endElement recognizes this instance by identity and parses the date itself with dateParser,
	 * so that path never calls this set.
	 */
	private static ItemFieldSetter itemDateSetter = new ItemFieldSetter() {
		@Override
		public void set(RssItem item, String text) {
			throw new NotImplementedException();
		}
	};

	private static ItemFieldSetter itemTitleSetter = new ItemFieldSetter() {
		@Override
		public void set(RssItem item, String text) {
			item.setTitle(text);
		}
	};

	private static ItemFieldSetter itemContentSetter = new ItemFieldSetter() {
		@Override
		public void set(RssItem item, String text) {
			item.setContent(text);
		}
	};

	private static ItemFieldSetter itemIdSetter = new ItemFieldSetter() {
		@Override
		public void set(RssItem item, String text) {
			item.setId(text);
		}
	};

	/**
	 * Keys are lower-case because endElement lowers qName before the lookup; several tags share a
	 * setter, so both guid and id set the item id.
	 */
	private static Map<String, ItemFieldSetter> itemSetters = new HashMap<String, ItemFieldSetter>();
	private static final String MRSS_NAMESPACE = "http://search.yahoo.com/mrss/";

	static {
		itemSetters.put("id", itemIdSetter);
		itemSetters.put("guid", itemIdSetter);
		itemSetters.put("title", itemTitleSetter);
		itemSetters.put("content", itemContentSetter);
		itemSetters.put("description", itemContentSetter);

		itemSetters.put("pubdate", itemDateSetter);
		itemSetters.put("updated", itemDateSetter);
	}

	private RssFeed rssFeed;
	private RssItem rssItem;
	/**
	 * Cleared at every element start, so at an end tag it holds only the text seen since the most
	 * recent start tag.
	 */
	private StringBuilder stringBuilder = new StringBuilder();

	int itemCount = 0;
	int maxElements;

	Map<String, Long> setterTimes = new HashMap<String, Long>();

	RssDateParser dateParser;

	public RssHandler(int maxElements, RssDateParser dateParser) {
		super();
		this.maxElements = maxElements;
		this.dateParser = dateParser;
	}

	@Override
	public void startDocument() {
		AppContext.logger().trace(this, "RSS startDocument");
		rssFeed = new RssFeed();
	}

	public RssFeed getResult() {
		return rssFeed;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// The item image is set only when none is set yet, so the first qualifying media:content
		// wins; before any item it is ignored.
		if (uri.equals(MRSS_NAMESPACE) && localName.equals("content")) {
			String url = getImageUrl(attributes);
			if (rssItem != null && rssItem.getImageUrl() == null && url != null) {
				rssItem.setImageUrl(url);
			}
		}
		
		stringBuilder.setLength(0);
		if ((qName.equals("item") || qName.equals("entry")) && rssFeed != null) {
			// With maxElements 10, the eleventh item start stops parsing; RssReader catches the
			// exception and returns the feed with ten items.
			if (itemCount >= maxElements) {
				endDocument();
				throw new RssParseEndException();
			}
			++itemCount;
			rssItem = new RssItem();
			rssItem.setFeed(rssFeed);
			rssFeed.addRssItem(rssItem);
		}
	}

	/**
	 * A medium attribute, when present, decides alone; otherwise type must start with image/; with
	 * neither, the URL's file name decides. For example, medium="video" with type="image/png"
	 * yields null.
	 */
	private String getImageUrl(Attributes attributes) {
	  String url = attributes.getValue("url");
	  if (url == null) {
	  	return null;
	  } else {
	  	url = url.trim();
	  }
	  
	  String medium = attributes.getValue("medium");
	  if (medium != null) {
	  	return medium.equals("image") ? url : null;
	  } else {
	  	String type = attributes.getValue("type");
	  	if (type != null) {
	  		return type.startsWith("image/") ? url : null;
	  	}
	  }
	  
	  return MediaType.isImageFileName(url) ? url : null;
	}

	@Override
	public void characters(char[] charData, int start, int length) {
		stringBuilder.append(charData, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (qName == null || qName.isEmpty()) {
			return;
		}

		qName = qName.toLowerCase(Locale.getDefault());

		// rssItem is not cleared when an item ends, so after the first item every end tag is
		// matched against the latest item.
		if (rssFeed != null && rssItem == null) {
			// End of some tag from root level
			if (qName.equals("link")) {
				rssFeed.setLink(getCurrentString());
			} else if (qName.equals("title")) {
				rssFeed.setTitle(getCurrentString());
			} else if (qName.equals("url")) {
				rssFeed.setImageUrl(getCurrentString());
			}
		} else if (rssItem != null) {
			// End of some tag from item level
			ItemFieldSetter setter = itemSetters.get(qName);
			if (setter != null) {
				String text = getCurrentString();

				if (setter == itemDateSetter) {
					rssItem.setPubDate(dateParser.parseDateString(text));
				} else {
					setter.set(rssItem, text);
				}
			}
		}
	}

	/**
	 * Strips Character.isWhitespace characters from both ends of the buffer in place; the result
	 * may be empty.
	 */
	private String getCurrentString() {
		while (stringBuilder.length() > 0 && Character.isWhitespace(stringBuilder.charAt(0))) {
			stringBuilder.replace(0, 1, "");
		}

		while (stringBuilder.length() > 0 && Character.isWhitespace(stringBuilder.charAt(stringBuilder.length() - 1))) {
			stringBuilder.replace(stringBuilder.length() - 1, stringBuilder.length(), "");
		}

		return stringBuilder.toString();
	}

}
