package com.evbetia.player.offline;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One creative of an export archive, read from its creative.xml:
 *
 * <pre>
 * &lt;creative&gt;
 *   &lt;key&gt;C1.cnt&lt;/key&gt;
 *   &lt;name&gt;demo&lt;/name&gt;
 *   &lt;duration&gt;10&lt;/duration&gt;                                  (seconds)
 *   &lt;data&gt;
 *     &lt;modifiedDate&gt;2024-01-31T12:00:00Z&lt;/modifiedDate&gt;      (xs:dateTime)
 *     &lt;mediaReferences&gt;m1.jpg&lt;/mediaReferences&gt;               (one element per reference)
 *     &lt;content&gt;{"objectType":"::CreativeRootPlayerVO",...}&lt;/content&gt;   (the widget JSON)
 *   &lt;/data&gt;
 * &lt;/creative&gt;
 * </pre>
 */
class CreativeExportContent {

	static class CreativeData {
		Date modifiedDate;
		final List<String> mediaReferences = new ArrayList<String>();
		String content;
	}

	String key;
	String name;
	long duration;
	final CreativeData data = new CreativeData();

	CreativeExportContent(Document document) {
		Element root = document.getDocumentElement();
		key = getChildText(root, "key");
		name = getChildText(root, "name");
		String durationText = getChildText(root, "duration");
		if (StringUtils.isNotBlank(durationText))
			duration = Long.parseLong(durationText);
		Element dataElement = getChild(root, "data");
		if (dataElement != null) {
			String modifiedText = getChildText(dataElement, "modifiedDate");
			if (StringUtils.isNotBlank(modifiedText))
				data.modifiedDate = DatatypeConverter.parseDateTime(modifiedText).getTime();
			for (Node node = dataElement.getFirstChild(); node != null; node = node.getNextSibling())
				if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("mediaReferences"))
					data.mediaReferences.add(node.getTextContent().trim());
			data.content = getChildText(dataElement, "content");
		}
	}

	/**
	 * A creative is imported only with a key, a modified date and widget content.
	 */
	boolean hasContent() {
		return StringUtils.isNotBlank(key) && data.modifiedDate != null && StringUtils.isNotBlank(data.content);
	}

	/**
	 * Play duration of the creative in seconds.
	 */
	long getDuration() {
		return duration;
	}

	/**
	 * The cached content as the content backend sends it: the widget JSON goes into "content" as
	 * a string.
	 */
	CharSequence generateContentFile() {
		JsonObject playerContent = new JsonObject();
		playerContent.addProperty("key", key);
		playerContent.addProperty("modifiedDate", data.modifiedDate.getTime());
		JsonArray mediaReferences = new JsonArray();
		for (String reference : data.mediaReferences)
			mediaReferences.add(reference);
		playerContent.add("mediaReferences", mediaReferences);
		playerContent.addProperty("content", data.content);
		JsonObject contentFile = new JsonObject();
		contentFile.add("playerContent", playerContent);
		return contentFile.toString();
	}

	private static Element getChild(Element parent, String name) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name))
				return (Element) node;
		return null;
	}

	/**
	 * Trimmed text of the first child element with that name, or null when there is none.
	 */
	private static String getChildText(Element parent, String name) {
		Element child = getChild(parent, name);
		return child != null ? child.getTextContent().trim() : null;
	}
}
