package com.evbetia.player.model.widget.instagram;

import com.evbetia.player.model.widget.facebook.FacebookTokenData;

/**
 * Instagram access from the content, read like the other social tokens; InstagramApi sends the
 * token and user id, as given, to the backend proxy.
 */
public class InstagramTokenData extends FacebookTokenData {

}
