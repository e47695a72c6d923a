package com.evbetia.player.model.widget.rss;

import com.evbetia.player.util.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class RssReader {
	private static final char XML_START = '<';
	private static final char XML_DEF = '?';
	private static final char XML_END = '>';
	
	/**
	 * Closes the stream in every case. When the item limit stops the parse, the items gathered so
	 * far are returned.
	 */
	public static RssFeed read(InputStream inputStream, int maxElements, RssDateParser dateParser) throws SAXException, IOException {

		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// do not resolve external entities
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// feature not supported by this parser
			}
			RssHandler rssHandler = new RssHandler(maxElements, dateParser);

			try {
				// Read the encoding declared in the XML header
				String charset = preloadEncodingCharset(inputStream);
				
				// The name is uppercased before the lookup in both the standard and the extra
				// charset tables.
				if (charset != null) {
					charset = charset.toUpperCase(Locale.ROOT);
				} else {
					// assume UTF-8 by default
					charset = "UTF-8";
				}

				Charset encoding = null;
				// Lookup order is standard charsets, then those from Strings, then the platform
				// default.
				if (Charset.isSupported(charset)) {
					try {
						encoding = Charset.forName(charset);
					} catch (Exception e) {
						// ignored
					}
				}
				
				if (encoding == null && Strings.isExtraCharsetSupported(charset)) {
					try {
						encoding = Strings.getExtraCharset(charset);
					} catch (Exception e) {
						// ignored
					}				
				}

				// fall back to the platform default charset
				if (encoding == null) {
					encoding = Charset.defaultCharset();
				}

				InputSource source = new InputSource(new BufferedReader(new InputStreamReader(inputStream, encoding)));
				xr.setContentHandler(rssHandler);
				try {
					xr.parse(source);
				} catch (RssParseEndException e) {
					// parsing stopped after maxElements items
				}
			} finally {
				inputStream.close();
			}
			return rssHandler.getResult();
		} catch (ParserConfigurationException ex) {
			throw new SAXException();
		}
	}

	/**
	 * Reads the encoding from the XML declaration and resets the stream to
	 * its start (after the BOM, if there is one).
	 */
	private static String preloadEncodingCharset(InputStream inputStream) throws IOException {
		boolean dropBOM = Strings.skipBOM(inputStream);

		byte[] buffer = new byte[64];
		// mark needs a stream that supports it; parseRss passes a BufferedInputStream. Only the
		// first 64 bytes are searched.
		inputStream.mark(64);
		int end = Strings.readStream(inputStream, buffer);

		int i = 0;
		// skip leading whitespace
		while (i < end - 4 && Character.isWhitespace((char) buffer[i])) {
			i++;
		}

		// search for start of definition: '<?'
		while (i < end - 4 && (buffer[i] != XML_START || buffer[i + 1] != XML_DEF)) {
			i++;
		}
		
		// search for end of definition: '?>'
		int j = i + 1;
		while (j < end - 4 && (buffer[j] != XML_DEF || buffer[j + 1] != XML_END)) {
			j++;
		}

		String charset = null;
		
		// If no "<?" is found, the result is null and read assumes UTF-8.
		if (i < end - 4) {
       // The header runs from "<?" up to, but not including, "?>". For example, <?xml
       // version="1.0" encoding="UTF-8" gives UTF-8, read after encoding=".
       String header = new String(buffer, i, j - i);

       // rough scan for charset
       int idx = header.indexOf("encoding=");
       if (idx >= 0 && idx < header.length() - 4) {
       	idx += 9;

       	char c = header.charAt(idx);
       	if (c == '\'' || c == '"') {
       		idx++;
       	}

       	int k = idx;
       	// The name ends at the first character that is neither an identifier part nor '-', so a
       	// closing quote is left out.
       	while (k < header.length() - 1 && (Character.isJavaIdentifierPart(header.charAt(k)) || header.charAt(k) == '-')) {
       		k++;
       	}

       	charset = header.substring(idx, k);
       }
		}

		// Rewinds so the parser reads the declaration bytes again.
		inputStream.reset();
		if (dropBOM) {
			Strings.skipBOM(inputStream);
		}
		return charset;
	}
}
