/*
 * Gzip payload handler: payloads are written through GZIPOutputStream, tagged gzip, and sent with
 * gzip content encoding and an application/gzip content type.
 */
package com.evbetia.collector.transfer.impl;

import com.evbetia.collector.transfer.ReportPayloadHandler;

import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class ReportGzipPayloadHandler implements ReportPayloadHandler {

	@Override
	public Class<? extends OutputStream> getOutputStreamClass() {
		return GZIPOutputStream.class;
	}

	@Override
	public ReportPayloadType getType() {
		return ReportPayloadType.gzip;
	}

	@Override
	public String getContentEncoding() {
		return "gzip";
	}

	@Override
	public String getContentType() {
		return "application/gzip";
	}
}
