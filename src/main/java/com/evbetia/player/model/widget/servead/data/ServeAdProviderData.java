/*
 * Provider settings parsed from the widget's templated JSON with Gson: the vendor, a fetch section
 * and a prefetch section (each a protocol plus a parameter map), and free-form config params. A
 * section counts as absent when its protocol is empty or its map is null or empty, and the static
 * comparison helpers follow that same rule. Typed getters read single keys from the maps,
 * converting numbers that Gson parsed as Double into Integer. The widget model uses the vendor id
 * and the config params to build its loader key.
 */
package com.evbetia.player.model.widget.servead.data;

import com.google.gson.annotations.Expose;
import com.evbetia.player.util.Objects;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ServeAdProviderData {
    @Expose
    public final ServeAdVendorsEnum vendor = null;
    @Expose
    public final String fetchProtocol = null;
    @Expose
    public final Map<String, Object> fetchParams = null;
    @Expose
    public final String prefetchProtocol = null;
    @Expose
    public final Map<String, Object> prefetchParams = null;
    @Expose
    public final Map<String, Object> configParams = null;

    public ServeAdProviderData() {
    }

    public ServeAdVendorsEnum getVendor() {
        return vendor;
    }

    public String getFetchProtocol() {
        return fetchProtocol;
    }

    public Map<String, Object> getFetchParams() {
        return fetchParams;
    }

    public String getPrefetchProtocol() {
        return prefetchProtocol;
    }

    public Map<String, Object> getPrefetchParams() {
        return prefetchParams;
    }

    public Map<String, Object> getConfigParams() {
        return configParams;
    }

    public boolean hasFetch() {
        // True only when the protocol is non-empty and the params map is non-null and non-empty.
        return !paramsEmpty(fetchProtocol, fetchParams);
    }

    public boolean hasPrefetch() {
        // Prefetch counts only when fetch is also configured.
        return hasFetch() && !paramsEmpty(prefetchProtocol, prefetchParams);
    }

    public static boolean fetchEquals(ServeAdProviderData a, ServeAdProviderData b) {
        // Two nulls are equal, and exactly one null is unequal. Otherwise only the fetch sections
        // are compared.
        if (a != null && b != null) {
            return paramEquals(a.fetchProtocol, a.fetchParams, b.fetchProtocol, b.fetchParams);
        } else {
            boolean fetchEquals;
            if (a == null && b == null) {
                fetchEquals = true;
            } else {
                fetchEquals = false;
            }
            return fetchEquals;
        }
    }

    public static boolean prefetchEquals(ServeAdProviderData a, ServeAdProviderData b) {
        if (a != null && b != null) {
            return paramEquals(a.prefetchProtocol, a.prefetchParams, b.prefetchProtocol, b.prefetchParams);
        } else {
            boolean fetchEquals;
            if (a == null && b == null) {
                fetchEquals = true;
            } else {
                fetchEquals = false;
            }
            return fetchEquals;
        }
    }

    static boolean paramEquals(String protocolA, Map<String, Object> paramsA, String protocolB, Map<String, Object> paramsB) {
        // If A has a section, it matches only when the protocols and maps are equal. If A's
        // section is empty, it matches only when B's is empty too. For example, protocol "" with
        // params {url=x} counts as empty, so it matches a null protocol.
        if (!paramsEmpty(protocolA, paramsA)) {
            return protocolA.equals(protocolB) && paramsA.equals(paramsB);
        }
        return paramsEmpty(protocolB, paramsB);
    }

    static boolean paramsEmpty(String protocol, Map<String, Object> params) {
        return StringUtils.isEmpty(protocol) || params == null || params.isEmpty();
    }

    public String getFetchParamsUrl() {
        // A missing "url" key gives the string "null", not a null reference.
        return String.valueOf(fetchParams.get("url"));
    }

    public String getPrefetchParamsUrl() {
        return String.valueOf(prefetchParams.get("url"));
    }

    public String getConfigParamsNetworkId() {
        return String.valueOf(configParams.get("networkId"));
    }

    public String getConfigParamsApiKey() {
        return String.valueOf(configParams.get("apiKey"));
    }

    public String getConfigParamsDeviceId() {
        return String.valueOf(configParams.get("deviceId"));
    }

    public String getConfigParamsVenueId() {
        return String.valueOf(configParams.get("venueId"));
    }

    public Integer getConfigParamsMinDuration() {
        return getConfigParamsDuration("minDuration");
    }

    public Integer getConfigParamsMaxDuration() {
        return getConfigParamsDuration("maxDuration");
    }

    public Integer getConfigParamsWidth() {
        Object width = configParams.get("width");
        // Gson parses untyped JSON numbers as Double, so 1920.0 becomes 1920 and a fraction such
        // as 1080.7 is truncated to 1080. A string or any other type gives null.
        if (width instanceof Double) return ((Double) width).intValue();
        else if (width instanceof Integer) return (Integer) width;
        return null;
    }

    public Integer getConfigParamsHeight() {
        Object height = configParams.get("height");
        if (height instanceof Double) return ((Double) height).intValue();
        else if (height instanceof Integer) return (Integer) height;
        return null;
    }

    public String getTimeStampString() {
        // Current Unix time in whole seconds.
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    private Integer getConfigParamsDuration(String key) {
        Object value = configParams.get(key);
        // Same Double and Integer handling as width and height, for the minDuration and
        // maxDuration keys.
        if (value instanceof Double) return ((Double) value).intValue();
        if (value instanceof Integer) return (Integer) value;
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Requires the exact class, and compares all six exposed fields null-safely.
        if (obj == null || ServeAdProviderData.class != obj.getClass())
            return false;
        ServeAdProviderData that = (ServeAdProviderData) obj;
        return Objects.equal(this.vendor, that.vendor) &&
                Objects.equal(this.fetchProtocol, that.fetchProtocol) &&
                Objects.equal(this.fetchParams, that.fetchParams) &&
                Objects.equal(this.prefetchProtocol, that.prefetchProtocol) &&
                Objects.equal(this.prefetchParams, that.prefetchParams) &&
                Objects.equal(this.configParams, that.configParams);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.vendor, this.fetchProtocol, this.fetchParams, this.prefetchProtocol, this.prefetchParams, this.configParams);
    }

    @Override
    public String toString() {
        final Objects.ToStringHelperWrapper helper = Objects.toStringHelper(this);
        helper.add("vendor", vendor);
        helper.add("fetchProtocol", fetchProtocol);
        helper.add("fetchParams", fetchParams);
        helper.add("prefetchProtocol", prefetchProtocol);
        helper.add("prefetchParams", prefetchParams);
        helper.add("configParams", configParams);
        return helper.toString();
    }
}
