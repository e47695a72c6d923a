/*
 * Resolves an environment preference string into a fixed profile setting, which is either a known
 * profile id or a custom "contentUrl;analyticsUrl" pair. Every factory method and the public
 * constructor build the preference string and pass it to the private constructor. That constructor
 * defaults blank input to prod, falls back to prod when a custom value lacks a second part, and
 * derives a key prefix from the profile id. equals and hashCode compare the profile, both custom
 * URLs and the prefix, but not the raw preference value.
 */
package com.evbetia.player.app.conf;

import org.apache.commons.lang.StringUtils;

public class EnvProfileConf {

    private static final String CUSTOM_DELIMITER = ";";

    public static EnvProfileConf createFromPreference(String profile) {
        return new EnvProfileConf(profile);
    }

    public static EnvProfileConf createProd() {
        return createFromPreference(EnvProfile.PROD.profileId);
    }

    public static EnvProfileConf createProdEu() {
        return createFromPreference(EnvProfile.PROD_EU.profileId);
    }

    public static EnvProfileConf createProdJp() {
        return createFromPreference(EnvProfile.PROD_JP.profileId);
    }

    public static EnvProfileConf createTest() {
        return createFromPreference(EnvProfile.TEST.profileId);
    }

    public static EnvProfileConf createDev() {
        return createFromPreference(EnvProfile.DEV.profileId);
    }

    public static EnvProfileConf createCustomDev(String contentUrl, String analyticsUrl) {
        // For example, contentUrl "A" and analyticsUrl "B" give "A;B". No profile id matches that
        // string, so fromId returns CUSTOM and the constructor splits it back into its two URLs.
        return createFromPreference(contentUrl+CUSTOM_DELIMITER+analyticsUrl);
    }

    public EnvProfileConf(EnvProfile profile) {
        // A null profile means prod. Passing CUSTOM gives DEV, because CUSTOM's id is "dev" and
        // fromId finds DEV first.
        this(profile != null ? profile.profileId : EnvProfile.PROD.profileId);
    }

    public final EnvProfile envProfile;

    public final String preferenceValue;
    public final String customContentUrl;
    public final String customReportsUrl;

    public final String envKeyPrefix;

    public final boolean hasEnvKeyPrefix;

    private EnvProfileConf(String value) {

        // A null, empty or whitespace-only preference is treated as prod.
        String pref = StringUtils.isBlank(value) ? EnvProfile.PROD.profileId : value;
        EnvProfile profile = EnvProfile.fromId(pref);

        String contentUrl = null;
        String analyticsUrl = null;

        if (profile == EnvProfile.CUSTOM) {
            // "A;B" splits into ["A","B"]. A value with no delimiter gives one part and falls back
            // to prod. So does "A;", because split drops trailing empty strings. Any parts after
            // the second are ignored.
            String[] parts = pref.split(CUSTOM_DELIMITER);
            if (parts.length > 1) {
                contentUrl = parts[0];
                analyticsUrl = parts[1];
            } else {
                AppContext.logger().warn(this, "unrecognized env preference "+pref+", using prod");
                profile = EnvProfile.PROD;
                pref = profile.profileId;
            }
        }

        preferenceValue = pref;
        customContentUrl = contentUrl;
        customReportsUrl = analyticsUrl;
        envProfile = profile;

        // Prod gets an empty prefix. Every other profile gets its id plus a dot, for example TEST
        // gives "test.", and CUSTOM gives "dev.", the same as DEV.
        envKeyPrefix = getEnvKeyPrefix(envProfile);
        hasEnvKeyPrefix = !envKeyPrefix.isEmpty();
    }

    private static String getEnvKeyPrefix(EnvProfile profile) {
        return profile == EnvProfile.PROD || StringUtils.isBlank(profile.profileId)
                ? ""
                : profile.profileId+".";
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = false;
        if (obj != null && obj instanceof EnvProfileConf) {
            EnvProfileConf other = (EnvProfileConf) obj;
            // preferenceValue is left out, so two custom confs with the same URLs are equal even
            // if their raw strings differ.
            equals = other.envProfile == envProfile
                    && StringUtils.equals(other.customContentUrl, customContentUrl)
                    && StringUtils.equals(other.customReportsUrl, customReportsUrl)
                    && StringUtils.equals(other.envKeyPrefix, envKeyPrefix);
        }
        return equals;
    }

    @Override
    public int hashCode() {
        int result = envProfile.hashCode();
        result = 31 * result + (customContentUrl != null ? customContentUrl.hashCode() : 0);
        result = 31 * result + (customReportsUrl != null ? customReportsUrl.hashCode() : 0);
        result = 31 * result + (envKeyPrefix != null ? envKeyPrefix.hashCode() : 0);
        return result;
    }

    public enum EnvProfile {

        PROD("prod"),
        PROD_EU("eu"),
        PROD_JP("jp"),
        TEST("test"),
        DEV("dev"),
        /**
         * CUSTOM shares "dev" with DEV, and DEV comes first in values(). So fromId never matches
         * CUSTOM by id and returns it only as the fallback.
         */
        CUSTOM("dev");

        public final String profileId;

        private EnvProfile(String profileId) {
            this.profileId = profileId;
        }

        /**
         * Scans in declaration order. Any id that matches no profile, including null, resolves to
         * CUSTOM.
         */
        public static EnvProfile fromId(String profileId) {
            for (EnvProfile profile : values()) {
                if (profile.profileId.equals(profileId)) {
                    return profile;
                }
            }
            return CUSTOM;
        }
    }
}
