/*
 * SAX handler that captures element text and attribute values only at paths registered before
 * parsing. Paths join qualified names with slashes, such as "/root/item". The current path is a
 * StringBuilder, and a stack of its earlier lengths lets each end tag cut it back. Values are read
 * after the parse, as strings or parsed numbers. When an element repeats at one path, its
 * attributes keep the last value seen, while its text is appended across every occurrence.
 */
package com.evbetia.player.util;

import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Default xml handler to parse only values that specified by caller in advance
 * so user can just enable specified paths and then get its values
 */
public class SimpleXmlHandler extends DefaultHandler {

    /**
     * A null attribute means the element's text content is wanted.
     */
    public static class XmlPathDef {
        String path;

        String attribute;

        public XmlPathDef(String path) {
            this.path = path;
        }

        public XmlPathDef(String path, String attribute) {
            this.path = path;
            this.attribute = attribute;
        }
    }

    StringBuilder currentPath = new StringBuilder();

    String currentPathStr = "";

    /**
     * Length of currentPath before each open element, used to cut the path back at its end tag.
     */
    Stack<Integer> pathPosition = new Stack<Integer>();

    private static class XmlEntry {
        public String value;

        public String toString() {
            return "" + value;
        }
    }

    /**
     * Entries are created empty when a path is enabled, and their value stays null until the parse
     * reaches that path.
     */
    Map<String, XmlEntry> enabledPaths = CollectionsUtil.newHashMap();
    Map<String, Map<String, XmlEntry>> enabledAttributes = CollectionsUtil.newHashMap();
    // flags to record ALL attributes / paths met while parsing
    boolean enableAllAttributes = false;
    boolean enabledAllPaths = false;

    /**
     * Enabling a path again replaces its entry, which clears any value already captured.
     */
    public void enablePath(String path) {
        enabledPaths.put(path, new XmlEntry());
    }

    public void enableAttribute(String path, String attributeName) {
        Map<String, XmlEntry> entry = enabledAttributes.get(path);
        if(entry == null) {
            entry = CollectionsUtil.newHashMap();
            enabledAttributes.put(path, entry);
        }
        entry.put(attributeName, new XmlEntry());
    }

    /**
     * Returns its argument, so a definition can be enabled and stored in one expression.
     */
    public XmlPathDef enablePath(XmlPathDef attr) {
        if(attr.attribute == null) {
            enablePath(attr.path);
        }
        else {
            enableAttribute(attr.path, attr.attribute);
        }
        return attr;
    }

    private XmlEntry getAttributeEntry(String currentPathStr, String attrName) {
        // When all attributes are recorded, every attribute seen is registered before the lookup,
        // so it is always found.
        if(enableAllAttributes) {
            enableAttribute(currentPathStr, attrName);
        }

        Map<String, XmlEntry> entry = enabledAttributes.get(currentPathStr);
        if(entry == null) {
            return null;
        }
        return entry.get(attrName);
    }

    private XmlEntry getPathEntry(String currentPathStr) {
        // The containsKey check keeps text already captured from being wiped on later characters
        // calls.
        if(enabledAllPaths && !enabledPaths.containsKey(currentPathStr)) {
            enablePath(currentPathStr);
        }
        return enabledPaths.get(currentPathStr);
    }

    /**
     * Null when the path was not enabled or no text was seen.
     */
    public String getPathContent(String path) {
        XmlEntry entry = enabledPaths.get(path);
        return entry != null ? entry.value : null;
    }

    public String getAttributeValue(String path, String attr) {
        Map<String, XmlEntry> entry = enabledAttributes.get(path);
        if(entry == null) {
            return null;
        }

        XmlEntry attrEntry = entry.get(attr);
        return attrEntry != null ? attrEntry.value : null;
    }

    public String getValue(SimpleXmlHandler.XmlPathDef path){
        if(path.attribute != null) {
            return  getAttributeValue(path.path, path.attribute);
        }
        else {
            return getPathContent(path.path);
        }
    }

    /**
     * Missing or unparsable values give NaN, because parseFloat throws on null or bad text.
     * Leading and trailing whitespace is ignored.
     */
    public float getFloatValue(SimpleXmlHandler.XmlPathDef path) {
        String s = getValue(path);
        float parsed;
        try {
            parsed = Float.parseFloat(s);
        }
        catch(Exception e) {
            parsed = Float.NaN;
        }
        return parsed;
    }

    public int getIntValue(SimpleXmlHandler.XmlPathDef path) {
        float parsed = getFloatValue(path);
        // The cast turns NaN into 0 and truncates toward zero: "3.9" gives 3 and "-3.9" gives -3.
        // Out-of-range values clamp to the int limits.
        return (int)parsed;
    }

    @Override
    public void startDocument() {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attrs) {
        // The length is pushed before appending: opening b inside "/a" pushes 2 and gives "/a/b",
        // and the end tag cuts the path back to "/a".
        pathPosition.push(currentPath.length());
        currentPath.append("/").append(qName);
        // Cached so each characters call can look up the map without rebuilding the string.
        currentPathStr = currentPath.toString();

        for(int i = 0; i < attrs.getLength(); ++i) {
            XmlEntry entry = getAttributeEntry(currentPathStr, attrs.getQName(i));
            if(entry != null) {
                entry.value = attrs.getValue(i);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        int pos = pathPosition.pop();
        currentPath.delete(pos, currentPath.length());
        // Set to null instead of the parent path, so text after a closing child tag is looked up
        // under null and never credited to the parent.
        currentPathStr = null;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may split one text node across several calls, so the pieces are joined.
        XmlEntry entry = getPathEntry(currentPathStr);
        if(entry != null) {
            if(entry.value == null) {
                entry.value = new String(ch, start, length);
            }
            else {
                entry.value += new String(ch, start, length);
            }
        }
    }
}
