/*
 * Appends a report query: the report id, a fresh random hex salt, and an MD5 token over salt, id
 * and a fixed string, so each call yields different tk and s values.
 */
package com.evbetia.collector.transfer;

import org.apache.commons.codec.digest.DigestUtils;

import java.security.SecureRandom;

public class ReporterUrlQuery {

	private static final SecureRandom RANDOM = new SecureRandom();

	public static void toQueryString(final String reportId, final StringBuilder urlBuilder) {
		urlBuilder.append("rid=");
		urlBuilder.append(reportId);

		final String salt = Double.toHexString(RANDOM.nextDouble());
		urlBuilder.append("&tk=");
		urlBuilder.append(DigestUtils.md5Hex(
				salt +
						reportId +
						"TOKEN_SECRET_PLACEHOLDER"
		));

		urlBuilder.append("&s=");
		urlBuilder.append(salt);
	}
}
