/*
 * Holds the touch popup settings built by PlaylistItem and converts both delays from seconds to
 * milliseconds when constructed.
 */
package com.evbetia.player.model.item;

import java.util.regex.Pattern;

public class WebPopupData {
	String webPagePopupUrl;
	Long dismissDelay;
	Pattern dismissUrlPattern;
	Long dismissUrlDelay;

	public WebPopupData(String webPagePopupUrl, Long dismissDelay, Pattern dismissUrlPattern, Long dismissUrlDelay) {
		this.webPagePopupUrl = webPagePopupUrl;
		// A null delay stays null; for example, 5 becomes 5000.
		this.dismissDelay = dismissDelay != null ? dismissDelay * 1000 : null;
		this.dismissUrlPattern = dismissUrlPattern;
		// A missing URL delay becomes 0 instead of null, so getDismissUrlDelay never returns null.
		this.dismissUrlDelay = dismissUrlDelay != null ? dismissUrlDelay * 1000 : 0;
	}

	public String getWebPagePopupUrl() {
		return webPagePopupUrl;
	}

	public Pattern getDismissUrlPattern() {
		return dismissUrlPattern;
	}

	public Long getDismissUrlDelay() {
		return dismissUrlDelay;
	}

	public Long getDismissDelay() {
		return dismissDelay;
	}

}
