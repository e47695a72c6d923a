/*
 * Describes media loaded from a URL, with the cache names it is stored under and its type.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.base.MediaType;

import java.util.List;

public interface IWebMedia
{		
	CharSequence getUrl();
	
	List<String> getCacheNames();
	
	MediaType getMediaType();
}
