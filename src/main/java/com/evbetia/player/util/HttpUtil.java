package com.evbetia.player.util;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * URL helpers.
 */
public class HttpUtil {

    /**
     * A URL split into its base and its query parameters.
     */
    public static class UrlData {
        /**
         * The URL without query and fragment. For a URL with a host, scheme and host are lowercased
         * and the default port of http/https is dropped (the OAuth base string form).
         */
        public String url;
        /**
         * In query order. A name given once maps to its String value (a name without '=' maps to
         * ""), a repeated name maps to a Collection of its values.
         */
        public Map<String, Object> queryParameters = new LinkedHashMap<String, Object>();
    }

    /**
     * Form-encodes str as UTF-8 (space gives "+").
     */
    public static String encodeUrl(String str) {
        return Strings.encodeUrl(str);
    }

    /**
     * Splits url into base URL and query parameters; with decode, names and values are
     * form-decoded as UTF-8. Any scheme is accepted.
     */
    public static UrlData parseUrl(String url, boolean decode) throws MalformedURLException {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            MalformedURLException me = new MalformedURLException(e.getMessage());
            me.initCause(e);
            throw me;
        }

        UrlData data = new UrlData();

        String query;
        if (uri.isOpaque() || uri.getHost() == null) {
            // no authority to normalize, cut at the query or fragment
            data.url = url.split("[?#]", 2)[0];
            int q = url.indexOf('?');
            query = q >= 0 ? url.substring(q + 1).split("#", 2)[0] : null;
        } else {
            String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ROOT) : null;
            int port = uri.getPort();
            if (("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443)) {
                port = -1;
            }
            StringBuilder sb = new StringBuilder();
            if (scheme != null) {
                sb.append(scheme).append(':');
            }
            sb.append("//");
            if (uri.getRawUserInfo() != null) {
                sb.append(uri.getRawUserInfo()).append('@');
            }
            sb.append(uri.getHost().toLowerCase(Locale.ROOT));
            if (port != -1) {
                sb.append(':').append(port);
            }
            if (uri.getRawPath() != null) {
                sb.append(uri.getRawPath());
            }
            data.url = sb.toString();
            query = uri.getRawQuery();
        }

        if (query != null && query.length() > 0) {
            for (String pair : query.split("&")) {
                if (pair.length() == 0) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = eq >= 0 ? pair.substring(0, eq) : pair;
                String value = eq >= 0 ? pair.substring(eq + 1) : "";
                if (decode) {
                    name = decode(name);
                    value = decode(value);
                }
                addParameter(data.queryParameters, name, value);
            }
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    private static void addParameter(Map<String, Object> params, String name, String value) {
        Object old = params.get(name);
        if (old == null) {
            params.put(name, value);
        } else if (old instanceof Collection) {
            ((Collection<Object>) old).add(value);
        } else {
            Collection<Object> values = new ArrayList<Object>(2);
            values.add(old);
            values.add(value);
            params.put(name, values);
        }
    }

    private static String decode(String s) throws MalformedURLException {
        try {
            return URLDecoder.decode(s, Strings.UTF8.name());
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            MalformedURLException me = new MalformedURLException("can't decode " + s);
            me.initCause(e);
            throw me;
        }
    }
}
