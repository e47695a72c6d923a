/*
 * Gives tweets their own type over SocialMedia, adding no members.
 */
package com.evbetia.player.model.widget.twitter;

import com.evbetia.player.model.widget.base.SocialMedia;

public class TwitterEntry extends SocialMedia {
	 
}
