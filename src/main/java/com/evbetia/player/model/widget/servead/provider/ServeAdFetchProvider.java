package com.evbetia.player.model.widget.servead.provider;

import com.evbetia.player.model.update.HttpSource;
import com.evbetia.player.model.widget.servead.data.ServeAdFetchEntry;
import com.evbetia.player.model.widget.servead.data.ServeAdProviderData;
import com.evbetia.player.ui.graphics.Rect;

import java.util.List;

/**
 * Requests one ad for an ad area and reads the ads out of the answer.
 */
public interface ServeAdFetchProvider {

    HttpSource getFetchSource(ServeAdProviderData providerData, Rect adRect);

    List<ServeAdFetchEntry> parseFetchResult(String text, ServeAdProviderData providerData) throws Exception;
}
