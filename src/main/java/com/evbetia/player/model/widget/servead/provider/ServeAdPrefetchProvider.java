package com.evbetia.player.model.widget.servead.provider;

import com.evbetia.player.model.update.HttpSource;
import com.evbetia.player.model.widget.servead.data.ServeAdPrefetchEntry;
import com.evbetia.player.model.widget.servead.data.ServeAdProviderData;
import com.evbetia.player.ui.graphics.Rect;

import java.util.List;

/**
 * Requests the media the ad server may play soon, so they can be downloaded ahead of the ads.
 */
public interface ServeAdPrefetchProvider {

    HttpSource getPrefetchSource(ServeAdProviderData providerData, Rect adRect);

    List<ServeAdPrefetchEntry> parsePrefetchResult(String text, ServeAdProviderData providerData) throws Exception;
}
