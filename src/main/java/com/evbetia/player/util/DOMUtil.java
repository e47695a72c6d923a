package com.evbetia.player.util;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * DOM parser helpers.
 */
public class DOMUtil {

    /**
     * A plain (not namespace-aware, not validating) DocumentBuilder. It throws no checked exception,
     * so it can initialize a static field; a parser that can't be configured is an IllegalStateException.
     * A DocumentBuilder is not thread-safe.
     */
    public static DocumentBuilder createDocumentBuilder() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException("can't create DocumentBuilder", e);
        }
    }
}
