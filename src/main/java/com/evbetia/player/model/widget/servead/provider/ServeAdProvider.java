package com.evbetia.player.model.widget.servead.provider;

import com.evbetia.player.model.widget.servead.data.ServeAdProviderData;

/**
 * Picks the fetch and prefetch implementation by the protocol named in the provider data. An
 * unknown protocol throws IllegalArgumentException, which the loader's creator turns into a skip
 * reason.
 */
public class ServeAdProvider {
    /**
     * The ad-serving API answering {"advertisement":[...]} to a fetch and {"asset":[...]} to a
     * prefetch.
     */
    public static final String PROTOCOL_VISTAR = "vistar";

    public ServeAdFetchProvider getFetch(ServeAdProviderData providerData) {
        if (PROTOCOL_VISTAR.equals(providerData.getFetchProtocol())) {
            return new VistarAdProvider();
        }
        throw new IllegalArgumentException("unsupported fetch protocol " + providerData.getFetchProtocol());
    }

    public ServeAdPrefetchProvider getPrefetch(ServeAdProviderData providerData) {
        if (PROTOCOL_VISTAR.equals(providerData.getPrefetchProtocol())) {
            return new VistarAdProvider();
        }
        throw new IllegalArgumentException("unsupported prefetch protocol " + providerData.getPrefetchProtocol());
    }
}
