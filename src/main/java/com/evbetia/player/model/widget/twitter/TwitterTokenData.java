package com.evbetia.player.model.widget.twitter;

import com.evbetia.player.model.widget.facebook.FacebookTokenData;

/**
 * Twitter access from the content, read like the other social tokens. It is handed, unread, to
 * TwitterApi.TwitterRequest for the request headers.
 */
public class TwitterTokenData extends FacebookTokenData {

}
