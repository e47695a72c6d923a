/*
 * Yammer message type that adds nothing to `SocialMedia`.
 */
package com.evbetia.player.model.widget.yammer;

import com.evbetia.player.model.widget.base.SocialMedia;

public class YammerMessage extends SocialMedia {

}
