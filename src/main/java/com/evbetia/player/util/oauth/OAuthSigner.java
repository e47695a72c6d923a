/*
 * Computes an OAuth 1.0 HMAC-SHA1 signature over a base string, keyed by the escaped consumer and
 * token secrets joined with '&', and returns it as Base64.
 */
package com.evbetia.player.util.oauth;

import com.evbetia.player.util.Strings;
import com.evbetia.player.util.escaper.Escaper;
import com.google.common.net.PercentEscaper;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class OAuthSigner {
    private static final PercentEscaper SIG_ESCAPER = new PercentEscaper("-_.~", false);
    protected String cs = "CONSUMER_SECRET_PLACEHOLDER";
    protected String ts = "TOKEN_SECRET_PLACEHOLDER";

    public String computeSignature(String signatureBaseString, Escaper otherEscaper)
            throws GeneralSecurityException {
        StringBuilder sb = new StringBuilder();

        // The '&' is always written, so a null secret leaves only its side of the key empty.
        if (cs != null) {
            // The consumer secret first passes through the caller's escaper, then through
            // percent-escaping.
            sb.append(SIG_ESCAPER.escape(otherEscaper.escape(cs)));
        }

        sb.append('&');

        if (ts != null) {
            sb.append(SIG_ESCAPER.escape(ts));
        }

        String keyString = sb.toString();

        SecretKeySpec key = new SecretKeySpec(keyString.getBytes(Strings.UTF8), "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(key);

        byte[] text = signatureBaseString.getBytes(Strings.UTF8);

        byte[] signatureBytes = mac.doFinal(text);
        // The 20-byte HMAC-SHA1 digest always encodes to 28 Base64 characters.
        return new String(Base64.encodeBase64(signatureBytes));
    }

    public String getSignatureMethod() {
        return "HMAC-SHA1";
    }
}
