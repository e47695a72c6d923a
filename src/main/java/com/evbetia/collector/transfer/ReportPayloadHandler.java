/*
 * Describes how report payloads are encoded: output stream class, type tag, content encoding and
 * content type.
 */
package com.evbetia.collector.transfer;

import java.io.OutputStream;

public interface ReportPayloadHandler {
	enum ReportPayloadType {
		gzip,
		text,
		error,
		url
	}

	Class<? extends OutputStream> getOutputStreamClass();
	ReportPayloadType getType();

	String getContentEncoding();
	String getContentType();
}
