/*
 * A Facebook media item type that inherits all of its state and behavior from SocialMedia.
 */
package com.evbetia.player.model.widget.facebook;

import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialMedia;

@SuppressWarnings("serial")
public class FacebookMedia extends SocialMedia implements ISocialData {
	
}
