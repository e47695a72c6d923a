/*
 * Contract for turning a camera's HTTP response body into the ICameraStatus that
 * HTTPAudienceProvider inspects.
 */
package com.evbetia.player.app.event.camera;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public interface IAudienceRresultParser {

	public ICameraStatus parse(InputStream is) throws ParserConfigurationException, SAXException, IOException;
}
