package com.evbetia.player.model.widget.servead.provider;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.HttpSource;
import com.evbetia.player.model.update.IHttpConnHandler;
import com.evbetia.player.model.update.JsonPostConnectionHandler;
import com.evbetia.player.model.widget.servead.data.ServeAdFetchEntry;
import com.evbetia.player.model.widget.servead.data.ServeAdPrefetchEntry;
import com.evbetia.player.model.widget.servead.data.ServeAdProviderData;
import com.evbetia.player.model.widget.servead.data.vistar.response.api.VistarAdvertisement;
import com.evbetia.player.model.widget.servead.data.vistar.response.api.VistarAsset;
import com.evbetia.player.model.widget.servead.data.vistar.response.api.VistarAssetResponse;
import com.evbetia.player.model.widget.servead.data.vistar.response.api.VistarResponse;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.util.Strings;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Ad-serving API: the fetch and the prefetch are POSTs of the same JSON request (network, API key,
 * device, venue, display time and one display area) to the url of fetchParams or prefetchParams.
 * The fetch answers {"advertisement":[...]}, the prefetch {"asset":[...]}.
 */
public class VistarAdProvider implements ServeAdFetchProvider, ServeAdPrefetchProvider {
    /**
     * Media types the player can show, as listed in the display area of the request.
     */
    private static final List<String> SUPPORTED_MEDIA = Arrays.asList("image/jpeg", "image/png", "video/mp4");

    @Override
    public HttpSource getFetchSource(ServeAdProviderData providerData, Rect adRect) {
        return new HttpSource(providerData.getFetchParamsUrl(), new JsonRequest(providerData, adRect));
    }

    @Override
    public HttpSource getPrefetchSource(ServeAdProviderData providerData, Rect adRect) {
        return new HttpSource(providerData.getPrefetchParamsUrl(), new JsonRequest(providerData, adRect));
    }

    /**
     * asset_url becomes the media url, proof_of_play_url the impression url and expiration_url the
     * error url. The duration is length_in_milliseconds, else length_in_seconds times 1000.
     */
    @Override
    public List<ServeAdFetchEntry> parseFetchResult(String text, ServeAdProviderData providerData) {
        VistarResponse response = Strings.GSON.fromJson(text, VistarResponse.class);
        List<ServeAdFetchEntry> result = new ArrayList<>();
        if (response.advertisement != null) {
            for (VistarAdvertisement ad : response.advertisement) {
                long duration = ad.lengthInMilliseconds != null ? ad.lengthInMilliseconds
                        : ad.lengthInSeconds != null ? ad.lengthInSeconds * 1000 : 0;
                result.add(new ServeAdFetchEntry(ad.id, ad.creativeId, MediaType.getMimeMediaType(ad.mimeType), ad.assetUrl,
                        ad.proofOfPlayUrl, ad.expirationUrl,
                        ad.width != null ? ad.width : 0, ad.height != null ? ad.height : 0, duration));
            }
        }
        return result;
    }

    @Override
    public List<ServeAdPrefetchEntry> parsePrefetchResult(String text, ServeAdProviderData providerData) {
        VistarAssetResponse response = Strings.GSON.fromJson(text, VistarAssetResponse.class);
        List<ServeAdPrefetchEntry> result = new ArrayList<>();
        if (response.asset != null) {
            for (VistarAsset asset : response.asset) {
                result.add(new ServeAdPrefetchEntry(asset.assetUrl, MediaType.getMimeMediaType(asset.mimeType)));
            }
        }
        return result;
    }

    /**
     * Turns each request into a POST with the JSON body. The body is built per request, so the
     * display time is current on every fetch.
     */
    static class JsonRequest implements IHttpConnHandler {
        final ServeAdProviderData providerData;
        final Rect adRect;

        JsonRequest(ServeAdProviderData providerData, Rect adRect) {
            this.providerData = providerData;
            this.adRect = adRect;
        }

        @Override
        public void initConnection(HttpURLConnection connection) throws IOException {
            byte[] body = JsonPostConnectionHandler.getJsonBodyLikeByte(createRequest());
            JsonPostConnectionHandler.setConnectionParameters(connection);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
        }

        @Override
        public boolean onResponse(HttpURLConnection connection) {
            return false;
        }

        /**
         * The display area takes width and height from the config params, else from the ad's
         * rect on the screen. Durations are sent only when configured.
         */
        JsonObject createRequest() {
            JsonObject request = new JsonObject();
            request.addProperty("network_id", providerData.getConfigParamsNetworkId());
            request.addProperty("api_key", providerData.getConfigParamsApiKey());
            request.addProperty("device_id", providerData.getConfigParamsDeviceId());
            request.addProperty("venue_id", providerData.getConfigParamsVenueId());
            request.addProperty("display_time", Long.parseLong(providerData.getTimeStampString()));
            request.addProperty("direct_connection", false);
            Integer minDuration = providerData.getConfigParamsMinDuration();
            if (minDuration != null) request.addProperty("min_duration", minDuration);
            Integer maxDuration = providerData.getConfigParamsMaxDuration();
            if (maxDuration != null) request.addProperty("max_duration", maxDuration);

            Integer width = providerData.getConfigParamsWidth();
            Integer height = providerData.getConfigParamsHeight();
            JsonObject displayArea = new JsonObject();
            displayArea.addProperty("id", "display-0");
            displayArea.addProperty("width", width != null ? width : adRect.width());
            displayArea.addProperty("height", height != null ? height : adRect.height());
            displayArea.addProperty("allow_audio", false);
            JsonArray supportedMedia = JsonPostConnectionHandler.createJsonArrayFromList(SUPPORTED_MEDIA);
            displayArea.add("supported_media", supportedMedia);
            request.add("display_area", JsonPostConnectionHandler.createArrayWithJson(displayArea));
            return request;
        }
    }
}
